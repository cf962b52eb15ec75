#version 130
// Panorama block of the point-of-view sphere (pov.panoramic.RvPanoramicMipmappingBlock).
// Declarations start their line: RvManagedAppearance reads them to bind uniforms by name, and
// gives the samplers their texture units in this order: colour 0, depth 1, high resolution 2,
// mask 3, patch colour 4, patch depth 5.
uniform sampler2D u_texColor;
uniform sampler2D u_texDepth;
uniform sampler2D u_texHighRes;
uniform sampler2D u_texMaskZ;
uniform sampler2D u_texPatchColorZ;
uniform sampler2D u_texPatchDepthZ;

uniform float u_fHighTexMix;
uniform float u_fIntensityMin;
uniform float u_fIntensityMax;
uniform float u_fBrightness;
uniform float u_fContrast;
uniform float u_fSaturation;
uniform float u_fHasMaskZ;
uniform float u_fHasPatchColor;
uniform float u_fHasPatchDepth;
uniform float u_fShowPatchRGB;
uniform float u_fAmplitude;
uniform float u_fMask;
uniform float u_fDoDepth;
uniform float u_fFOV;
uniform ivec2 u_iv2FrameSize;
uniform float u_fNearClip;
uniform float u_fFarClip;

varying vec3 v_eyePos;
varying vec2 v_uvPano;
varying vec2 v_uvBlock;

const vec3 LUMA = vec3(0.299, 0.587, 0.114);
const float TWO_PI = 6.2831853;
// share of the colour kept where the mask shows no 3D data
const float MASKED_DIM = 0.35;

// Depth pixels (RvDepthPixel): millimetres = (red / 100) * 65536 + green * 256 + blue; 0 is no
// point.
float distanceInMeters(vec4 texel)
{
    vec3 b = floor(texel.rgb * 255.0 + 0.5);
    return (floor(b.r / 100.0) * 65536.0 + b.g * 256.0 + b.b) / 1000.0;
}

// Window depth of the point at the given distance along the view ray; the eye is at the
// station, the sphere's centre. Java3D's eye coordinates are scaled from the scene's: the scale is
// the projection's near plane (where the projected depth is -1) over the view's front clip distance.
float depthAt(float dist)
{
    mat4 proj = gl_ProjectionMatrix;
    float nearInEye = abs((proj[3][2] + proj[3][3]) / (proj[2][2] + proj[2][3]));
    float eyeScale = nearInEye / u_fNearClip;
    vec3 p = normalize(v_eyePos) * clamp(dist, u_fNearClip, max(u_fFarClip, u_fNearClip)) * eyeScale;
    vec4 clip = gl_ProjectionMatrix * vec4(p, 1.0);
    return clamp(0.5 * clip.z / clip.w + 0.5, 0.0, 1.0);
}

// Weight of the high resolution tile: none once the panorama texture alone is twice finer than
// the screen pixels (field of view over frame width), so a zoomed-out view does not shimmer.
float highResWeight()
{
    if (u_iv2FrameSize.x <= 0 || u_fFOV <= 0.0) {
        return u_fHighTexMix;
    }
    float pixelAngle = u_fFOV / float(u_iv2FrameSize.x);
    float texelAngle = TWO_PI / float(max(textureSize(u_texColor, 0).x, 1));
    return u_fHighTexMix * clamp(2.0 * texelAngle / pixelAngle - 1.0, 0.0, 1.0);
}

void main()
{
    vec4 base = texture2D(u_texColor, v_uvPano);
    vec4 high = texture2D(u_texHighRes, v_uvBlock);
    vec3 col = mix(base.rgb, high.rgb, highResWeight() * high.a);

    // image levels of the station: intensity range, then brightness, contrast and saturation
    if (u_fIntensityMax > u_fIntensityMin) {
        col = clamp((col - u_fIntensityMin) / (u_fIntensityMax - u_fIntensityMin), 0.0, 1.0);
        col = clamp((col - 0.5) * u_fContrast + 0.5 + u_fBrightness, 0.0, 1.0);
        col = clamp(mix(vec3(dot(col, LUMA)), col, u_fSaturation), 0.0, 1.0);
    }

    float dist = distanceInMeters(texture2D(u_texDepth, v_uvPano));

    // demolition: the patch shows what lies behind the removed parts, blinking with the
    // amplitude; without patch the mask alone is tinted
    vec4 patchColor = texture2D(u_texPatchColorZ, v_uvPano);
    if (u_fHasPatchColor > 0.5 && patchColor.a > 0.0) {
        vec3 patchRGB = u_fShowPatchRGB > 0.5 ? patchColor.rgb : vec3(dot(patchColor.rgb, LUMA));
        col = mix(col, patchRGB, patchColor.a * u_fAmplitude);
    }
    vec4 patchDepth = texture2D(u_texPatchDepthZ, v_uvPano);
    if (u_fHasPatchDepth > 0.5 && patchDepth.a > 0.0) {
        float patchDist = distanceInMeters(patchDepth);
        if (patchDist > 0.0) {
            dist = patchDist;
        }
    }
    vec4 mask = texture2D(u_texMaskZ, v_uvPano);
    if (u_fHasMaskZ > 0.5) {
        float inMask = mask.a * dot(mask.rgb, vec3(1.0 / 3.0));
        col = mix(col, vec3(1.0, 0.0, 0.0), 0.5 * inMask * u_fAmplitude);
    }

    if (u_fMask > 0.5 && dist <= 0.0) {
        col *= MASKED_DIM;
    }

    // with depth (once the view's clip distances are known), 3D items hide behind what the
    // station saw and show in front of it
    gl_FragDepth = (u_fDoDepth > 0.5 && dist > 0.0 && u_fNearClip > 0.0) ? depthAt(dist) : gl_FragCoord.z;
    gl_FragColor = vec4(col, base.a);
}
