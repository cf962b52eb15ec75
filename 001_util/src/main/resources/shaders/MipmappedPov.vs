#version 130
// Panorama block of the point-of-view sphere (pov.panoramic.RvPanoramicMipmappingBlock).
// Texture coordinate set 0 spans the whole panorama (texture units 0 and 1), set 1 is the block's
// own 0-1 coordinate for its high resolution tile, mapped to texture unit 2.
varying vec3 v_eyePos;
varying vec2 v_uvPano;
varying vec2 v_uvBlock;

void main()
{
    vec4 eyePos = gl_ModelViewMatrix * gl_Vertex;
    v_eyePos = eyePos.xyz;
    v_uvPano = gl_MultiTexCoord0.st;
    v_uvBlock = gl_MultiTexCoord2.st;
    gl_Position = gl_ProjectionMatrix * eyePos;
}
