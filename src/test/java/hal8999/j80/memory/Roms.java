package hal8999.j80.memory;

import emu.j80.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

import org.junit.rules.TemporaryFolder;

/** ROM files and a cfg for the memory tests: each ROM file is filled with its own marker byte. */
final class Roms {
	private Roms() {
	}

	/** Writes size bytes of the marker and returns the cfg line "KEY<TAB>path". */
	static String rom(final TemporaryFolder dir, final String key, final int size, final int marker) throws IOException {
		// TemporaryFolder.newFile throws if the name exists, so each ROM key and config can be
		// made only once per test.
		final File f = dir.newFile(key + ".rom");
		final FileOutputStream out = new FileOutputStream(f);
		try {
			for (int i=0; i<size; i++)
				out.write(marker);
		} finally {
			out.close();
		}
		// The absolute path lets Config find the file whatever the working directory.
		return key + "\t" + f.getAbsolutePath();
	}

	/** A Config read from the given cfg lines. */
	static Config config(final TemporaryFolder dir, final String... lines) throws IOException {
		final File cfg = dir.newFile("test.cfg");
		final PrintWriter w = new PrintWriter(cfg, "US-ASCII");
		try {
			for (int i=0; i<lines.length; i++)
				w.println(lines[i]);
		} finally {
			w.close();
		}
		// Every test Config uses the same "/res/relay" second argument.
		return new Config(cfg, "/res/relay");
	}

	/** Reads a memory through the CPU's data path. */
	static int[] readAll(final BankedMemory m, final int from, final int length) {
		final int[] v = new int[length];
		// Goes through read, so the current mapping and any wait cycles apply.
		for (int i=0; i<length; i++)
			v[i] = m.read(from + i);
		return v;
	}
}
