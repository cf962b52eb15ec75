#version 120
// Bounding rectangle of an element in the DAC elements window
// (orys.view.RvElementGCGenericPanelSupportBranchGroup): coordinates are in the rectangle's own
// frame, so z is the offset from the theoretical plane.
varying vec2 v_uv;
varying float v_offset;

void main()
{
    gl_Position = gl_ModelViewProjectionMatrix * gl_Vertex;
    v_uv = gl_MultiTexCoord0.st;
    v_offset = gl_Vertex.z;
}
