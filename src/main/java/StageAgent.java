/*
 * Installs a class-file transformer at JVM startup that rewrites the class named uk as it loads,
 * so every constructor calls com/spineview/StageHook.onStage with the new instance just before its
 * RETURNs. premain registers the transformer. transform filters classes by internal name and
 * hands uk's bytes to patch, which parses them with ASM's tree API, inserts the call and
 * serializes the class again. A null result anywhere leaves the class's original bytes in use.
 */
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * java agent：用 ASM 重写 uk 的构造器，在 <init> 的每个 RETURN 前调 StageHook.onStage(this)。
 */
public final class StageAgent {

    private static final String TARGET = "uk";

    public static void premain(String args, Instrumentation inst) {
        System.err.println("[stage-agent] premain 已加载");
        inst.addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String className,
                    Class<?> redefining, ProtectionDomain pd, byte[] cfb) {
                // Logs sightings of uk, dt and tD whether or not they are patched. Names arrive in
                // internal form, so these match only classes in the default package.
                if (className != null && (TARGET.equals(className)
                        || "dt".equals(className) || "tD".equals(className))) {
                    System.err.println("[stage-agent] 看到类 " + className + " loader=" + loader);
                }
                if (!TARGET.equals(className)) return null;
                // A failure inside patch is logged and swallowed, so uk still loads, just
                // unmodified.
                try { return patch(cfb); } catch (Throwable t) {
                    System.err.println("[stage-agent] 插桩失败: " + t); return null;
                }
            }
        });
    }

    private static byte[] patch(byte[] bytes) {
        ClassNode cn = new ClassNode();
        new ClassReader(bytes).accept(cn, 0);
        int patched = 0;
        for (MethodNode m : cn.methods) {
            if (!"<init>".equals(m.name)) continue;
            // Walks backwards from the end and hooks every RETURN, so each path out of the
            // constructor calls the hook.
            AbstractInsnNode n = m.instructions.getLast();
            while (n != null && n.getOpcode() != Opcodes.RETURN) n = n.getPrevious();
            if (n == null) continue;
            for (; n != null; n = n.getPrevious()) {
                if (n.getOpcode() != Opcodes.RETURN) continue;
                InsnList hook = new InsnList();
                // Slot 0 holds this. By the final RETURN the object is initialized, so it can be
                // passed as an Object argument.
                hook.add(new VarInsnNode(Opcodes.ALOAD, 0));
                hook.add(new MethodInsnNode(Opcodes.INVOKESTATIC, "com/spineview/StageHook",
                        "onStage", "(Ljava/lang/Object;)V", false));
                m.instructions.insertBefore(n, hook);
            }
            patched++;
        }
        // If no constructor was changed, null keeps the original bytes.
        if (patched == 0) return null;
        // COMPUTE_MAXS recomputes max stack for the extra push. Frames are not recomputed, but the
        // inserted pair adds no branch.
        ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        cn.accept(cw);
        System.err.println("[stage-agent] 已给 uk 的 " + patched + " 个构造器插上 StageHook");
        return cw.toByteArray();
    }
}
