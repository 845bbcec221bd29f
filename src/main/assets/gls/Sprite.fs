// The texel tinted by unifColor: (b*a, b*a, b*a, a) keeps a premultiplied atlas premultiplied
// at alpha a and brightness b; (1, 1, 1, a) scales only the alpha of a plain blit.
precision mediump float;
uniform sampler2D unifTexture;
uniform vec4 unifColor;
varying vec2 varTexCoord;

void main() {
    gl_FragColor = texture2D(unifTexture, varTexCoord) * unifColor;
}
