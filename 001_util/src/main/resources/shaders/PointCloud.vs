#version 120
// Point cloud without clash colouring (RvPointCloudBranchGroup's "PointCloud" program): the
// colour or the intensity, the override colour, and the point size. Declarations start their
// line: RvManagedAppearance reads them to bind uniforms and vertex attributes by name; the
// intensity is the geometry's vertex attribute 0.
attribute float a_intensity;

uniform float u_fShowIntensity;
uniform float doOverrideColor;
uniform vec4 overrideColor;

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

// size in pixels when the view gives no metric sizing
const float DEFAULT_POINT_SIZE = 2.0;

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
    if (doOverrideColor > 0.5) {
        col = overrideColor.rgb;
    }
    v_color = vec4(col, 1.0);
}
