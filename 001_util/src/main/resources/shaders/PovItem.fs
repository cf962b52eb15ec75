#version 120
// Station icon (object.misc.RvPovItemHelper): the icon texture on unit 0 replaces the colour. In
// the point-of-view frame isMasked is 1: the icon draws over the scene without depth test, so it
// is faded to leave the panorama readable.
uniform sampler2D tex;
uniform int isMasked;

varying vec2 v_uv;

const float MASKED_ALPHA = 0.4;

void main()
{
    vec4 col = texture2D(tex, v_uv);
    if (isMasked == 1) {
        col.a *= MASKED_ALPHA;
    }
    if (col.a <= 0.0) {
        discard;
    }
    gl_FragColor = col;
}
