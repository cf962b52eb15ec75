#version 120
// Station icon (object.misc.RvPovItemHelper): a textured square.
varying vec2 v_uv;

void main()
{
    gl_Position = gl_ModelViewProjectionMatrix * gl_Vertex;
    v_uv = gl_MultiTexCoord0.st;
}
