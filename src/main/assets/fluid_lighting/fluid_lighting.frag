precision mediump float;

uniform vec2 uResolution;
uniform float uTime;
uniform vec3 uPrimary;
uniform vec3 uSecondary;
varying vec2 vUv;

// A soft elliptical light field centred at c with radii r.
float field(vec2 p, vec2 c, vec2 r) {
    vec2 d = (p - c) / r;
    return exp(-dot(d, d));
}

void main() {
    float t = uTime * 0.25;
    float light = field(vUv, vec2(0.75 + 0.08 * sin(t), 0.15 + 0.05 * cos(t * 1.3)), vec2(0.55, 0.35))
        + 0.6 * field(vUv, vec2(0.2 + 0.1 * cos(t * 0.8), 0.35 + 0.06 * sin(t * 1.1)), vec2(0.45, 0.3));
    vec3 color = mix(uSecondary, uPrimary, clamp(light, 0.0, 1.0));
    // Fades to black towards the bottom, over the shorter of the height or 1.35 x the width,
    // as the Canvas fallback does.
    float fadeHeight = min(uResolution.y, uResolution.x * 1.35);
    float fade = clamp(vUv.y * uResolution.y / max(fadeHeight, 1.0), 0.0, 1.0);
    gl_FragColor = vec4(color * (1.0 - fade), 1.0);
}
