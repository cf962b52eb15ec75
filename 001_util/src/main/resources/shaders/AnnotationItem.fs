#version 120
// Annotation billboard in a point-of-view view (object.obj3d.points.RvAnnotation3DItem): the
// category image on unit 0 ("tex"); isMasked is 1 when the annotation is not visible from the
// station, and it is then faded.
uniform sampler2D tex;
uniform int isMasked;

varying vec2 v_uv;

const float MASKED_ALPHA = 0.3;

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
