package kd.bos.shell;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

/**
 * Stand-in of the host's message queue as a shell action: a message published to a queue is
 * delivered at once, in this thread, to the consumer that the queue's registration gives for it.
 * <pre>
 * mq QUEUE JSON                 publish the message (JSON) to the queue; print the consumer that
 *                               took it
 * </pre>
 * Queues are registered in the resources {@value #RESOURCE} (every one on the class path), one a
 * line, {@code #} starting a comment:
 * <pre>
 * QUEUE CLASS.METHOD            a public static method with one parameter, the message's type (the
 *                               JSON is read as that type), which returns the message's consumer;
 *                               the consumer takes the message through its public method whose one
 *                               parameter is the message's type
 * </pre>
 */
public final class MessageCommands {

	public static final String RESOURCE = "bos/mq.txt";

	private MessageCommands() {
	}

	public static void register(Shell shell) {
		shell.addCommand("mq", MessageCommands::mq);
	}

	private static void mq(Shell shell, String args) throws Exception {
		int sp = args.indexOf(' ');
		if (sp < 0) {
			throw new IllegalArgumentException("usage: mq QUEUE JSON");
		}
		String queue = args.substring(0, sp);
		String target = queues().get(queue);
		if (target == null) {
			throw new IllegalArgumentException("no consumer registered for queue " + queue + " in " + RESOURCE);
		}
		int dot = target.lastIndexOf('.');
		Method factory = null;
		for (Method m : Class.forName(target.substring(0, dot)).getMethods()) {
			if (m.getName().equals(target.substring(dot + 1)) && Modifier.isStatic(m.getModifiers())
					&& m.getParameterCount() == 1) {
				factory = m;
			}
		}
		if (factory == null) {
			throw new NoSuchMethodException(target + " with one parameter");
		}
		Class<?> messageType = factory.getParameterTypes()[0];
		Object message = JSON.parseObject(args.substring(sp + 1).trim(), messageType);
		Object consumer = factory.invoke(null, message);
		Method take = null;
		for (Method m : consumer.getClass().getMethods()) {
			if (m.getParameterCount() == 1 && m.getParameterTypes()[0].isAssignableFrom(messageType)
					&& !m.getDeclaringClass().equals(Object.class)) {
				take = m;
			}
		}
		if (take == null) {
			throw new NoSuchMethodException(consumer.getClass().getName() + " takes no " + messageType.getName());
		}
		take.invoke(consumer, message);
		shell.out().println("= delivered to " + consumer.getClass().getSimpleName());
	}

	/** The registered queues: queue -> factory method. */
	private static Map<String, String> queues() throws IOException {
		Map<String, String> queues = new LinkedHashMap<>();
		Enumeration<URL> urls = MessageCommands.class.getClassLoader().getResources(RESOURCE);
		while (urls.hasMoreElements()) {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(urls.nextElement().openStream(),
					StandardCharsets.UTF_8))) {
				String line;
				while ((line = in.readLine()) != null) {
					String t = line.trim();
					if (t.isEmpty() || t.startsWith("#")) {
						continue;
					}
					String[] words = t.split("\\s+");
					if (words.length == 2) {
						queues.put(words[0], words[1]);
					}
				}
			}
		}
		return queues;
	}
}
