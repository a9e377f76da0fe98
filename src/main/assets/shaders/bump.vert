// Bump mapping: passes the scene position and the tiled texture coordinate on to the fragment.
uniform mat4 uMVPMatrix;
uniform mat4 uModelMatrix;
uniform vec2 uTiles;
attribute vec4 aPosition;
attribute vec2 aTexCoord;
varying vec2 vTexCoord;
varying vec3 vPosition;

void main() {
	vPosition = (uModelMatrix * aPosition).xyz;
	vTexCoord = aTexCoord * uTiles;
	gl_Position = uMVPMatrix * aPosition;
}
