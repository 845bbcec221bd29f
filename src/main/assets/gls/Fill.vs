// A full-view quad in clip space. varPosition is the same point in view units: y grows downward
// from the top-left corner (clip y 1 is the top row, as under CardRenderer's projection) and the
// longer side spans 0..1.
attribute vec2 attrPosition;
uniform vec2 unifViewSize;
varying vec2 varPosition;

void main() {
    varPosition = vec2(attrPosition.x + 1.0, 1.0 - attrPosition.y) * 0.5 * unifViewSize;
    gl_Position = vec4(attrPosition, 0.0, 1.0);
}
