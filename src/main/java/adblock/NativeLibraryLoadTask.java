package adblock;

/** Feature checks and native library loads, by {@code mode}. */
public final class NativeLibraryLoadTask implements u.a_2
{

	/** Which body this is. */
	private final int mode;

	public NativeLibraryLoadTask(final int theMode)
	{
		mode = theMode;
	}

	@Override
	public Object a()
	{
		switch (mode) {
			case 2: {
              // Whether the vault's native library loads.
              Object loaded;
              try {
                 System.loadLibrary("ocvault");
                 loaded = l.h_2.a;
              } catch (final Throwable thrown) {
                 loaded = new l.c_2(thrown);
              }

              // Returns a Boolean that is true only if the library loaded. Any Throwable,
              // including UnsatisfiedLinkError, gives false.
              return !(loaded instanceof l.c_2);
           }
			case 1: {
				return I.b_2.q("DOCUMENT_START_SCRIPT");
			}
			case 0: {
				return I.b_2.q("MULTI_PROFILE");
			}
			// Every mode other than 0, 1 and 2 loads the engine library.
			default: {
				// Whether the engine's native library loads.
				Object loaded;
				try {
					System.loadLibrary("ocengine");
					loaded = l.h_2.a;
				} catch (final Throwable thrown) {
					loaded = new l.c_2(thrown);
				}

				return !(loaded instanceof l.c_2);
			}
		}
	}
}
