#version 120
// Point cloud: the colour comes from the vertex shader; points are drawn as discs when
// u_doCircles is set and they are wider than 2 pixels (point sprites are enabled by RvCanvas3D).
uniform float u_doCircles;

varying vec4 v_color;
varying float v_pointSize;

void main()
{
    if (u_doCircles > 0.5 && v_pointSize > 2.5) {
        vec2 c = gl_PointCoord - vec2(0.5);
        if (dot(c, c) > 0.25) {
            discard;
        }
    }
    gl_FragColor = v_color;
}
