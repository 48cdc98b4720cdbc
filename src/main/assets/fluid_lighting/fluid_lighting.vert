attribute vec2 aPosition;
varying vec2 vUv;

void main() {
    // vUv runs from (0, 0) at the top left to (1, 1) at the bottom right.
    vUv = vec2((aPosition.x + 1.0) * 0.5, (1.0 - aPosition.y) * 0.5);
    gl_Position = vec4(aPosition, 0.0, 1.0);
}
