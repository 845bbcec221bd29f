// Radial gradient: unifColor[0] at unifCenter, unifColor[1] at unifRadius and beyond.
precision mediump float;
uniform vec2 unifCenter;
uniform float unifRadius;
uniform vec4 unifColor[2];
varying vec2 varPosition;

void main() {
    float t = clamp(distance(varPosition, unifCenter) / unifRadius, 0.0, 1.0);
    gl_FragColor = mix(unifColor[0], unifColor[1], t);
}
