/*
 * Stand-in for the APM agent: its loader. premain puts the plug-in jar on the system class path, and each
 * class loaded that has a @Weaving twin of the same name there is merged with it:
 * 1. the twin's fields that the class lacks are added;
 * 2. a twin method with the name and descriptor of a class method replaces it, the original staying under
 *    another name, and each OriginMethod.call() in the twin's body calls that original with the same arguments;
 * 3. the twin's other methods are added, its lambda bodies under names that cannot clash with the class's own;
 * 4. a twin constructor with the descriptor of a class constructor adds its body after super() to its end;
 * 5. plug-in classes without @Weaving load as they are.
 */
package valvadex.agent.loader;

import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.security.ProtectionDomain;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Handle;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.InvokeDynamicInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

public class WeavingAgent implements ClassFileTransformer, Opcodes {
	private static final String WEAVING = "Lvalvadex/agent/api/weaving/Weaving;";
	private static final String ORIGIN = "valvadex/agent/api/weaving/OriginMethod";
	private final Set<String> pluginClasses = new HashSet<>();

	public static void premain(String pluginJar, Instrumentation inst) throws Exception {
		JarFile jar = new JarFile(pluginJar);
		WeavingAgent agent = new WeavingAgent();
		for (JarEntry entry : Collections.list(jar.entries())) {
			if (entry.getName().endsWith(".class")) {
				agent.pluginClasses.add(entry.getName().substring(0, entry.getName().length() - 6));
			}
		}
		inst.appendToSystemClassLoaderSearch(jar);
		inst.addTransformer(agent);
	}

	@Override
	public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
		if (loader == null || !pluginClasses.contains(name)) {
			return null;
		}
		try {
			ClassNode target = null, weaving = null;
			for (URL url : Collections.list(loader.getResources(name + ".class"))) {
				ClassNode node = new ClassNode();
				try (InputStream in = url.openStream()) {
					new ClassReader(in).accept(node, ClassReader.EXPAND_FRAMES);
				}
				boolean woven = node.invisibleAnnotations != null
						&& node.invisibleAnnotations.stream().anyMatch(a -> WEAVING.equals(a.desc));
				if (woven) {
					weaving = node;
				} else {
					target = node;
				}
			}
			if (target == null || weaving == null) {
				return null;
			}
			merge(target, weaving);
			ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
			target.accept(writer);
			return writer.toByteArray();
		} catch (Throwable t) {
			System.err.println("[weaving] " + name + " is left as it is");
			t.printStackTrace();
			return null;
		}
	}

	private static void merge(ClassNode target, ClassNode weaving) {
		Set<String> fields = new HashSet<>();
		target.fields.forEach(f -> fields.add(f.name));
		for (FieldNode field : weaving.fields) {
			if (fields.add(field.name)) {
				target.fields.add(field);
			}
		}
		Map<String, MethodNode> methods = new HashMap<>();
		target.methods.forEach(m -> methods.put(m.name + m.desc, m));
		for (MethodNode method : weaving.methods) {
			if (method.name.startsWith("lambda$")) {
				method.name = "weave$" + method.name;
			}
			for (AbstractInsnNode insn : method.instructions) {
				if (insn instanceof InvokeDynamicInsnNode) {
					Object[] args = ((InvokeDynamicInsnNode) insn).bsmArgs;
					for (int i = 0; i < args.length; i++) {
						Handle h = args[i] instanceof Handle ? (Handle) args[i] : null;
						if (h != null && h.getOwner().equals(weaving.name) && h.getName().startsWith("lambda$")) {
							args[i] = new Handle(h.getTag(), h.getOwner(), "weave$" + h.getName(), h.getDesc(), h.isInterface());
						}
					}
				}
			}
		}
		for (MethodNode method : weaving.methods) {
			MethodNode original = methods.get(method.name + method.desc);
			if (method.name.equals("<init>")) {
				if (original != null) {
					appendConstructor(target, original, method, weaving.superName);
				}
			} else if (!method.name.equals("<clinit>")) {
				if (original != null) {
					method.access = original.access;
					original.name = original.name + "$origin";
					original.access = original.access & ~(ACC_PUBLIC | ACC_PROTECTED) | ACC_PRIVATE;
					callOriginal(target, method, original);
				}
				target.methods.add(method);
			}
		}
	}

	/** Replaces each OriginMethod.call() in method with a call of original, null standing for void. */
	private static void callOriginal(ClassNode target, MethodNode method, MethodNode original) {
		for (AbstractInsnNode insn : method.instructions.toArray()) {
			if (insn instanceof MethodInsnNode && ((MethodInsnNode) insn).owner.equals(ORIGIN)) {
				InsnList call = loadArguments(original);
				boolean isStatic = (original.access & ACC_STATIC) != 0;
				call.add(new MethodInsnNode(isStatic ? INVOKESTATIC : INVOKESPECIAL, target.name, original.name,
						original.desc, false));
				if (Type.getReturnType(original.desc) == Type.VOID_TYPE) {
					call.add(new InsnNode(ACONST_NULL));
				}
				method.instructions.insert(insn, call);
				method.instructions.remove(insn);
			}
		}
	}

	/** The weaving constructor's body after super() becomes a method that the target constructor runs at its end. */
	private static void appendConstructor(ClassNode target, MethodNode constructor, MethodNode weaving, String superName) {
		for (AbstractInsnNode insn : weaving.instructions.toArray()) {
			boolean superCall = insn.getOpcode() == INVOKESPECIAL && ((MethodInsnNode) insn).owner.equals(superName);
			if (insn.getOpcode() >= 0) {
				weaving.instructions.remove(insn);
			}
			if (superCall) {
				break;
			}
		}
		weaving.name = "weave$init";
		weaving.access = ACC_PRIVATE;
		target.methods.add(weaving);
		for (AbstractInsnNode insn : constructor.instructions.toArray()) {
			if (insn.getOpcode() == RETURN) {
				InsnList call = loadArguments(constructor);
				call.add(new MethodInsnNode(INVOKESPECIAL, target.name, weaving.name, weaving.desc, false));
				constructor.instructions.insertBefore(insn, call);
			}
		}
	}

	private static InsnList loadArguments(MethodNode method) {
		InsnList load = new InsnList();
		int slot = 0;
		if ((method.access & ACC_STATIC) == 0) {
			load.add(new VarInsnNode(ALOAD, slot++));
		}
		for (Type arg : Type.getArgumentTypes(method.desc)) {
			load.add(new VarInsnNode(arg.getOpcode(ILOAD), slot));
			slot += arg.getSize();
		}
		return load;
	}
}
