#version 120
// Bounding rectangle of an element in the DAC elements window
// (orys.view.RvElementGCGenericPanelSupportBranchGroup): the rectangle image on unit 0; where the
// offset from the theoretical plane passes maxRangeOffset_in_meters it is coloured (blue below,
// red above, green near the tolerance), blended with the image by u_fDoDepth (the blend ratio).
// Offsets below Z_MIN_in_meters carry no measure and keep the image.
uniform sampler2D u_texImage;
uniform float u_fDoDepth;
uniform float maxRangeOffset_in_meters;
uniform float Z_MIN_in_meters;

varying vec2 v_uv;
varying float v_offset;

const vec3 BELOW = vec3(0.0, 0.0, 1.0);
const vec3 NEAR = vec3(0.0, 1.0, 0.0);
const vec3 ABOVE = vec3(1.0, 0.0, 0.0);
// the palette is spread over this many tolerances
const float PALETTE_SPAN = 4.0;

void main()
{
    vec4 col = texture2D(u_texImage, v_uv);
    if (v_offset > Z_MIN_in_meters && abs(v_offset) > maxRangeOffset_in_meters) {
        float t = clamp(v_offset / (PALETTE_SPAN * maxRangeOffset_in_meters), -1.0, 1.0);
        vec3 offsetColor = t < 0.0 ? mix(NEAR, BELOW, -t) : mix(NEAR, ABOVE, t);
        col.rgb = mix(col.rgb, offsetColor, u_fDoDepth);
    }
    gl_FragColor = col;
}
