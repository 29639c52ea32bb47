package kd.bos.service.operation;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.validate.AbstractValidator;

/**
 * Stand-in of the part of the host's metadata that says which operation plug-ins and validators
 * serve which entity and operation. Every module ships it as the resource {@value #RESOURCE} in its
 * main resources; all of them on the class path are read (ClassLoader.getResources) on first use.
 * <p>
 * Format: plain text, one registration a line, words separated by blanks; blank lines and lines
 * starting with {@code #} are skipped.
 * <pre>
 * ENTITY OPERATION CLASS         CLASS serves the operation OPERATION of entity ENTITY: an operation
 *                                plug-in (a subclass of AbstractOperationServicePlugIn) or a
 *                                validator (a subclass of AbstractValidator)
 * ENTITY OPERATION type=TYPE     the operation OPERATION of ENTITY writes as the standard operation
 *                                TYPE (save, delete, submit, unsubmit, audit, unaudit, enable,
 *                                disable, donothing; see {@link OperationType})
 * </pre>
 * An operation key that names a standard operation is of that type unless a line says otherwise;
 * any other key writes nothing unless a line gives its type. Plug-ins are made one instance per run
 * and called in the order of the lines. Registered validators (the host's own, e.g.
 * kd.bos.service.operation.validate.BaseDataDeleteValidator, and the project's that no plug-in
 * adds) are made one instance per run and are in the list that the plug-ins' onAddValidators get,
 * after the host's built-in status check and before the validators the plug-ins add. A line that
 * appears twice (the same resource on the class path twice) counts once. Example:
 * <pre>
 * bcm_taskcatalog save kd.fi.bcm.opplugin.task.TaskCatalogSaveOp
 * bcm_invelimtemplate delete kd.fi.bcm.opplugin.invtemplate.InvTempDeleteValidator
 * bcm_template_dimsetting confirm type=save
 * </pre>
 */
public final class OperationRegistry {

	public static final String RESOURCE = "bos/operations.txt";

	private static OperationRegistry instance;

	private final Map<String, List<String>> classes = new HashMap<>();
	private final Map<String, OperationType> types = new HashMap<>();

	private OperationRegistry() {
	}

	/** The registrations of every {@value #RESOURCE} on the class path, read once. */
	public static synchronized OperationRegistry get() {
		if (instance == null) {
			OperationRegistry r = new OperationRegistry();
			r.load();
			instance = r;
		}
		return instance;
	}

	private static String key(String entity, String operation) {
		return entity + " " + operation;
	}

	private void load() {
		ClassLoader loader = loader();
		Set<String> seen = new LinkedHashSet<>();
		try {
			Enumeration<URL> urls = loader.getResources(RESOURCE);
			while (urls.hasMoreElements()) {
				URL url = urls.nextElement();
				try (InputStream in = url.openStream();
						BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
					String line;
					int no = 0;
					while ((line = reader.readLine()) != null) {
						no++;
						String t = line.trim();
						if (t.isEmpty() || t.startsWith("#")) {
							continue;
						}
						String[] w = t.split("\\s+");
						if (w.length != 3) {
							throw new IllegalStateException(url + ":" + no + ": expected ENTITY OPERATION CLASS|type=TYPE: " + t);
						}
						if (!seen.add(w[0] + " " + w[1] + " " + w[2])) {
							continue;
						}
						if (w[2].startsWith("type=")) {
							OperationType type = OperationType.of(w[2].substring(5));
							if (type == null) {
								throw new IllegalStateException(url + ":" + no + ": unknown operation type " + w[2]);
							}
							types.put(key(w[0], w[1]), type);
						} else {
							classes.computeIfAbsent(key(w[0], w[1]), k -> new ArrayList<>()).add(w[2]);
						}
					}
				}
			}
		} catch (IOException e) {
			throw new IllegalStateException("cannot read " + RESOURCE + ": " + e.getMessage(), e);
		}
	}

	private static ClassLoader loader() {
		ClassLoader l = Thread.currentThread().getContextClassLoader();
		return l != null ? l : OperationRegistry.class.getClassLoader();
	}

	/** What the operation writes. */
	public OperationType typeOf(String entity, String operation) {
		OperationType t = types.get(key(entity, operation));
		if (t == null) {
			t = OperationType.of(operation);
		}
		return t == null ? OperationType.DONOTHING : t;
	}

	/** New instances of the plug-ins registered for the operation, in the order of the lines. */
	public List<AbstractOperationServicePlugIn> newPlugIns(String entity, String operation) {
		return instances(entity, operation, AbstractOperationServicePlugIn.class);
	}

	/** New instances of the validators registered for the operation, in the order of the lines. */
	public List<AbstractValidator> newValidators(String entity, String operation) {
		return instances(entity, operation, AbstractValidator.class);
	}

	private <T> List<T> instances(String entity, String operation, Class<T> kind) {
		List<T> out = new ArrayList<>();
		for (String name : classes.getOrDefault(key(entity, operation), new ArrayList<>())) {
			try {
				Class<?> cls = Class.forName(name, true, loader());
				if (!AbstractOperationServicePlugIn.class.isAssignableFrom(cls)
						&& !AbstractValidator.class.isAssignableFrom(cls)) {
					throw new IllegalStateException(name + " registered for " + entity + " " + operation
							+ " is neither an operation plug-in nor a validator");
				}
				if (kind.isAssignableFrom(cls)) {
					out.add(kind.cast(cls.getDeclaredConstructor().newInstance()));
				}
			} catch (ReflectiveOperationException | LinkageError e) {
				throw new IllegalStateException("cannot make " + name + " registered for " + entity + " " + operation
						+ ": " + e, e);
			}
		}
		return out;
	}
}
