package kd.bos.shell;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.schedule.executor.AbstractTask;

/**
 * Stand-in of the host's scheduler: the shell's action that runs a scheduled task at once, in the
 * calling thread, as the scheduler would when its time comes.
 * <pre>
 * task CLASS [KEY=VALUE ...]    run the task's execute with the parameters (values as in "open":
 *                               numbers, "text", JSON objects and arrays, else the word as text);
 *                               print the progress it reported and the custom data it fed back,
 *                               with the content of each file of the file service the data names
 * </pre>
 */
public final class TaskCommands {

	private TaskCommands() {
	}

	public static void register(Shell shell) {
		shell.addCommand("task", TaskCommands::task);
	}

	private static void task(Shell shell, String args) throws Exception {
		List<String> t = Shell.tokens(args);
		if (t.isEmpty()) {
			throw new IllegalArgumentException("usage: task CLASS [KEY=VALUE ...]");
		}
		AbstractTask task = (AbstractTask) Class.forName(t.get(0)).getDeclaredConstructor().newInstance();
		Map<String, Object> params = new LinkedHashMap<>();
		for (String kv : t.subList(1, t.size())) {
			int eq = kv.indexOf('=');
			if (eq <= 0) {
				throw new IllegalArgumentException("not KEY=VALUE: " + kv);
			}
			params.put(kv.substring(0, eq), FormCommands.value(kv.substring(eq + 1)));
		}
		try {
			task.execute(RequestContext.get(), params);
		} finally {
			print(shell.out(), task);
		}
	}

	private static void print(PrintStream out, AbstractTask task) throws IOException {
		for (AbstractTask.Progress p : task.getProgress()) {
			out.println("  progress: " + p);
		}
		FileService files = FileServiceFactory.getAttachmentFileService();
		for (Map<String, Object> data : task.getCustomData()) {
			if (data == null) {
				out.println("  custom data: null");
				continue;
			}
			Map<String, Object> shown = new LinkedHashMap<>();
			for (Map.Entry<String, Object> e : data.entrySet()) {
				Object v = e.getValue();
				shown.put(e.getKey(), v instanceof String && files.exists((String) v) ? "file:" + fileName((String) v) : v);
			}
			out.println("  custom data: " + FormCommands.format(shown));
			for (Object v : data.values()) {
				if (v instanceof String && files.exists((String) v)) {
					out.println("  file " + fileName((String) v) + ":");
					try (InputStream in = files.getInputStream((String) v)) {
						String text = new String(readAll(in), StandardCharsets.UTF_8);
						for (String line : text.split("\r?\n", -1)) {
							out.println("    |" + line);
						}
					}
				}
			}
		}
	}

	private static String fileName(String url) {
		return url.substring(url.lastIndexOf('/') + 1);
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[8192];
		int n;
		while ((n = in.read(b)) > 0) {
			buf.write(b, 0, n);
		}
		return buf.toByteArray();
	}
}
