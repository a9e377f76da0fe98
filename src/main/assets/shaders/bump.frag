// Per-pixel bump lighting: the normal comes from the normal map, and the point light's diffuse
// N.L times its colour, plus a little ambient, lights the colour map.
precision mediump float;
uniform sampler2D uColorMap;
uniform sampler2D uNormalMap;
uniform vec3 uLightPos;
uniform vec3 uLightColor;
uniform float uAmbient;
varying vec2 vTexCoord;
varying vec3 vPosition;

void main() {
	vec4 color = texture2D(uColorMap, vTexCoord);
	vec3 normal = normalize(texture2D(uNormalMap, vTexCoord).rgb * 2.0 - 1.0);
	float diffuse = max(dot(normal, normalize(uLightPos - vPosition)), 0.0);
	gl_FragColor = vec4(color.rgb * (uAmbient + diffuse * uLightColor), color.a);
}
