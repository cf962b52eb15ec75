#version 120
// Annotation billboard in a point-of-view view (object.obj3d.points.RvAnnotation3DItem).
varying vec2 v_uv;

void main()
{
    gl_Position = gl_ModelViewProjectionMatrix * gl_Vertex;
    v_uv = gl_MultiTexCoord0.st;
}
