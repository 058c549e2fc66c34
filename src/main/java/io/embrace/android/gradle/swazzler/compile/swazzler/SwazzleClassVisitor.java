package io.embrace.android.gradle.swazzler.compile.swazzler;

import io.embrace.android.gradle.swazzler.compile.manifest.Directive;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.Validate;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.MethodNode;

/**
 * Applies the swazzle rules that match a class. Each method a directive names, declared in the
 * class with a body (not abstract, native, static or a bridge), is swazzled: the original is
 * renamed with the manifest's method suffix and made private, and a method with the original name,
 * descriptor and access calls the directive's hook with the instance and the arguments, then the
 * renamed original, and returns what it returns. Every other method is left as it is.
 */
public final class SwazzleClassVisitor extends ClassVisitor {

    /**
     * Abstract and native methods have no body to move, static ones no instance to pass to the
     * hook, and bridges only forward to a method that is swazzled itself.
     */
    private static final int NOT_SWAZZLED = Opcodes.ACC_ABSTRACT | Opcodes.ACC_NATIVE | Opcodes.ACC_STATIC
        | Opcodes.ACC_BRIDGE;

    /**
     * Both maps are keyed by name plus descriptor, the same key visitMethod and writeHookedMethod
     * build.
     */
    private final Map<String, Directive> owners = new LinkedHashMap<>();
    private final Map<String, Directive.Method> methods = new LinkedHashMap<>();
    /**
     * Headers of the originals, kept so visitEnd can write the hooked methods once every original
     * has been visited.
     */
    private final List<MethodNode> swazzled = new ArrayList<>();
    private final String methodSuffix;
    private String className;

    /**
     * The directives are the ones {@link SwazzleMatcher} found for the class; where two name the
     * same method, the first wins.
     */
    public SwazzleClassVisitor(
        final int api,
        final ClassVisitor next,
        final List<Directive> directives,
        final String methodSuffix) {
        super(api, next);
        Validate.notNull(directives, "Directives are null.");
        // The suffix keeps the renamed original from taking the hooked method's name.
        Validate.notBlank(methodSuffix, "Method suffix is null or blank.");
        this.methodSuffix = methodSuffix;
        for (final Directive directive : directives) {
            for (final Directive.Method method : directive.getMethods()) {
                final String key = method.getName() + method.getDescriptor();
                owners.putIfAbsent(key, directive);
                methods.putIfAbsent(key, method);
            }
        }
    }

    /**
     * Swazzles a class file with the given directives and returns the new class file. The methods
     * it leaves alone are copied as they are.
     */
    public static byte[] swazzle(final byte[] classFile, final List<Directive> directives, final String methodSuffix) {
        final ClassReader reader = new ClassReader(classFile);
        // Passing the reader lets ASM copy unchanged method bodies as they are; flags 0 compute no
        // frames or maxs, so writeHookedMethod sets its own.
        final ClassWriter writer = new ClassWriter(reader, 0);
        reader.accept(new SwazzleClassVisitor(Opcodes.ASM9, writer, directives, methodSuffix), 0);
        return writer.toByteArray();
    }

    @Override
    public void visit(
        final int version,
        final int access,
        final String name,
        final String signature,
        final String superName,
        final String[] interfaces) {
        // Kept for the INVOKESPECIAL in writeHookedMethod; ASM calls visit before any visitMethod.
        this.className = name;
        super.visit(version, access, name, signature, superName, interfaces);
    }

    @Override
    public MethodVisitor visitMethod(
        final int access,
        final String name,
        final String descriptor,
        final String signature,
        final String[] exceptions) {
        final String key = name + descriptor;
        // A matching method with one of these flags is passed through untouched.
        if (!methods.containsKey(key) || (access & NOT_SWAZZLED) != 0) {
            return super.visitMethod(access, name, descriptor, signature, exceptions);
        }
        swazzled.add(new MethodNode(api, access, name, descriptor, signature, exceptions));
        // Private, so a subclass swazzled with the same suffix gets its own renamed method instead
        // of overriding this one; other flags such as final are kept.
        final int renamedAccess = (access & ~(Opcodes.ACC_PUBLIC | Opcodes.ACC_PROTECTED)) | Opcodes.ACC_PRIVATE;
        return super.visitMethod(renamedAccess, name + methodSuffix, descriptor, signature, exceptions);
    }

    @Override
    public void visitEnd() {
        for (final MethodNode original : swazzled) {
            // MethodNode holds a null exceptions array as an empty list.
            writeHookedMethod(original.access, original.name, original.desc, original.signature,
                original.exceptions.toArray(new String[0]));
        }
        super.visitEnd();
    }

    private void writeHookedMethod(
        final int access,
        final String name,
        final String descriptor,
        final String signature,
        final String[] exceptions) {
        final Directive owner = owners.get(name + descriptor);
        final Directive.Method method = methods.get(name + descriptor);
        final Type[] arguments = Type.getArgumentTypes(descriptor);
        final Type[] hookArguments = new Type[arguments.length + 1];
        // The hook's first parameter is the directive's type, not the visited class:
        // RetryingCallback.onResponse(Call,Response)V calls a hook of (Callback,Call,Response)V.
        hookArguments[0] = Type.getObjectType(owner.getInternalName());
        System.arraycopy(arguments, 0, hookArguments, 1, arguments.length);

        // Same access, name, descriptor and exceptions as the original, so existing callers and
        // overrides bind to it.
        final MethodVisitor visitor = super.visitMethod(access, name, descriptor, signature, exceptions);
        visitor.visitCode();
        loadThisAndArguments(visitor, arguments);
        visitor.visitMethodInsn(Opcodes.INVOKESTATIC, method.getHookOwner(), method.getHookName(),
            Type.getMethodDescriptor(Type.VOID_TYPE, hookArguments), false);
        loadThisAndArguments(visitor, arguments);
        // INVOKESPECIAL reaches the private renamed original directly, with no virtual dispatch.
        visitor.visitMethodInsn(Opcodes.INVOKESPECIAL, className, name + methodSuffix, descriptor, false);
        // IRETURN adjusted to the return type: RETURN for void, ARETURN for objects, LRETURN for
        // long.
        visitor.visitInsn(Type.getReturnType(descriptor).getOpcode(Opcodes.IRETURN));
        // Sizes in slots: the instance and the arguments, and the return value.
        final int sizes = Type.getArgumentsAndReturnSizes(descriptor);
        // Upper bits hold the argument slots with this, low two bits the return slots: for
        // (Call,Response)V sizes is 12, giving stack 3 and locals 3.
        visitor.visitMaxs(Math.max(sizes >> 2, sizes & 0x3), sizes >> 2);
        visitor.visitEnd();
    }

    private static void loadThisAndArguments(final MethodVisitor visitor, final Type[] arguments) {
        visitor.visitVarInsn(Opcodes.ALOAD, 0);
        // Slot 0 is this; long and double take two slots, so for (JI) the long loads from 1 and
        // the int from 3.
        int slot = 1;
        for (final Type argument : arguments) {
            // getOpcode turns ILOAD into the load for the type, such as ALOAD for objects or DLOAD
            // for double.
            visitor.visitVarInsn(argument.getOpcode(Opcodes.ILOAD), slot);
            slot += argument.getSize();
        }
    }
}
