#version 130
#extension GL_ARB_shader_bit_encoding : require
// Point cloud with clash colouring (util.pointcloud.RvPointCloudBranchGroup, RvPointCloudGeometry).
// Declarations start their line: RvManagedAppearance reads them to bind uniforms and vertex
// attributes by name. The attributes follow the geometry's vertex attribute indices: intensity,
// clash flag (distance 0-1), packed normal, packed segmentation flag (the last two are int bits
// carried in a float, hence the bit encoding extension).
attribute float a_intensity;
attribute float a_clashFlag;
attribute float a_normalPacked;
attribute float a_segmentation;

uniform float u_fShowIntensity;
uniform float doOverrideColor;
uniform vec4 overrideColor;
uniform float u_hasNormals;
uniform float u_hasSegmentation;

uniform float u_hasGpuFlags;
uniform float[6] u_clashThresholds01;
uniform vec3[6] u_clashColors;
uniform float u_shouldBlendClashes;
uniform int u_numColors;
uniform float u_fAmplitude;

uniform ivec2 u_iv2FrameSize;
uniform float u_imPlateWidthInMeters;
uniform float u_near;
uniform float u_pointSizeInMeters;
uniform float u_farPointSizeInMeters;
uniform int u_budgetPts;
uniform float u_ptSizeRatio;
uniform float u_adaptSize;
uniform float u_decaySize;

varying vec4 v_color;
varying float v_pointSize;

const int MAX_CLASH_COLORS = 6;
// size in pixels when the view gives no metric sizing
const float DEFAULT_POINT_SIZE = 2.0;
const float PI = 3.14159265;

// Clash colour of a distance in 0-1: the first band whose cumulative threshold holds it; with
// blending, colours run from the previous band's colour at its threshold to this band's.
vec3 clashColor(float d01)
{
    vec3 col = u_clashColors[0];
    float previous = 0.0;
    for (int i = 0; i < MAX_CLASH_COLORS; i++) {
        if (i >= u_numColors) {
            break;
        }
        float threshold = u_clashThresholds01[i];
        if (d01 <= threshold || i == u_numColors - 1) {
            col = u_clashColors[i];
            if (u_shouldBlendClashes > 0.5 && i > 0) {
                float f = clamp((d01 - previous) / max(threshold - previous, 1e-6), 0.0, 1.0);
                col = mix(u_clashColors[i - 1], u_clashColors[i], f);
            }
            break;
        }
        previous = threshold;
    }
    return col;
}

// 15 bits theta, 14 bits phi, 3 bits score (RvNormalTool); a zero score is no normal.
vec3 normalColor(float bitsAsFloat, vec3 fallback)
{
    int bits = floatBitsToInt(bitsAsFloat);
    if ((bits & 7) == 0) {
        return fallback;
    }
    float theta = float((bits >> 17) & 32767) * 2.0 * PI / 32768.0;
    float phi = -0.5 * PI + float((bits >> 3) & 16383) * PI / 16384.0;
    vec3 p = vec3(cos(theta) * cos(phi), sin(theta) * cos(phi), sin(phi));
    vec3 n = vec3(-p.x, p.z, p.y);
    return 0.5 * n + 0.5;
}

// a colour per segment id; id 0 is no segment
vec3 segmentColor(float bitsAsFloat, vec3 fallback)
{
    int id = floatBitsToInt(bitsAsFloat);
    if (id == 0) {
        return fallback;
    }
    return fract(vec3(float(id)) * vec3(0.1031, 0.1130, 0.0973) + vec3(0.17, 0.53, 0.79)) * 0.8 + 0.2;
}

float pointSize(float eyeDistance)
{
    float size = DEFAULT_POINT_SIZE;
    if (u_adaptSize > 0.5 && u_budgetPts > 0 && u_iv2FrameSize.x > 0 && u_imPlateWidthInMeters > 0.0 && u_near > 0.0) {
        // pixels per metre on the image plate, then at the point's distance
        float pxPerMeterPlate = float(u_iv2FrameSize.x) / u_imPlateWidthInMeters;
        float pxPerMeter = pxPerMeterPlate * u_near / max(eyeDistance, u_near);
        if (u_decaySize > 0.5) {
            // shrinks with distance, not below the far size
            size = max(u_pointSizeInMeters * pxPerMeter, u_farPointSizeInMeters * pxPerMeterPlate);
        } else {
            size = u_pointSizeInMeters * pxPerMeterPlate;
        }
    }
    // the settings' size enhancement: -1..1 for -100%..+100%
    return max(size * (1.0 + u_ptSizeRatio), 1.0);
}

void main()
{
    vec4 eyePos = gl_ModelViewMatrix * gl_Vertex;
    gl_Position = gl_ProjectionMatrix * eyePos;
    v_pointSize = pointSize(length(eyePos.xyz));
    gl_PointSize = v_pointSize;

    vec3 col = gl_Color.rgb;
    if (u_fShowIntensity > 0.5) {
        col = vec3(a_intensity);
    }
    if (u_hasNormals > 0.5) {
        col = normalColor(a_normalPacked, col);
    }
    if (u_hasSegmentation > 0.5) {
        col = segmentColor(a_segmentation, col);
    }
    if (u_hasGpuFlags > 0.5 && a_clashFlag > 0.0) {
        // the blink amplitude fades the clash colour in and out (1 when not blinking)
        col = mix(col, clashColor(a_clashFlag), u_fAmplitude);
    }
    if (doOverrideColor > 0.5) {
        col = overrideColor.rgb;
    }
    v_color = vec4(col, 1.0);
}
