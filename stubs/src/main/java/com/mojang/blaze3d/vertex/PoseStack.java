// Stand-in for Minecraft 1.21.1 (com.mojang.blaze3d.vertex.PoseStack): a stack of 2D transforms (depth is ignored).
package com.mojang.blaze3d.vertex;

import java.awt.geom.AffineTransform;
import java.util.ArrayDeque;
import java.util.Deque;

public class PoseStack {
    private final Deque<AffineTransform> stack = new ArrayDeque<>();

    public PoseStack() {
        stack.push(new AffineTransform());
    }

    public void pushPose() {
        stack.push(new AffineTransform(stack.peek()));
    }

    public void popPose() {
        stack.pop();
    }

    public void translate(float x, float y, float z) {
        stack.peek().translate(x, y);
    }

    public void scale(float x, float y, float z) {
        stack.peek().scale(x, y);
    }

    /** The current transform. */
    public AffineTransform last() {
        // Minecraft returns a Pose holding 4x4 pose and normal matrices; this returns a 2D
        // transform.
        return stack.peek();
    }
}
