// A textured quad: positions in pixels (or card units for a 3D card) placed by unifMatrix.
uniform mat4 unifMatrix;
attribute vec2 attrPosition;
attribute vec2 attrTexCoord;
varying vec2 varTexCoord;

void main() {
    varTexCoord = attrTexCoord;
    gl_Position = unifMatrix * vec4(attrPosition, 0.0, 1.0);
}
