package adblock;

/** Feature checks and native library loads, by {@code mode}. */
public final class NativeLibraryLoadTask implements kotlin.jvm.functions.Function0
{

	/** Which body this is. */
	private final int mode;

	public NativeLibraryLoadTask(final int theMode)
	{
		mode = theMode;
	}

	@Override
	public Object invoke()
	{
		switch (mode) {
			case 2: {
              // Whether the vault's native library loads.
              Object loaded;
              try {
                 System.loadLibrary("ocvault");
                 loaded = kotlin.Unit.INSTANCE;
              } catch (final Throwable thrown) {
                 loaded = new util.Failure(thrown);
              }

              // Returns a Boolean that is true only if the library loaded. Any Throwable,
              // including UnsatisfiedLinkError, gives false.
              return !(loaded instanceof util.Failure);
           }
			case 1: {
				return androidx.webkit.WebViewFeature.isFeatureSupported("DOCUMENT_START_SCRIPT");
			}
			case 0: {
				return androidx.webkit.WebViewFeature.isFeatureSupported("MULTI_PROFILE");
			}
			// Every mode other than 0, 1 and 2 loads the engine library.
			default: {
				// Whether the engine's native library loads.
				Object loaded;
				try {
					System.loadLibrary("ocengine");
					loaded = kotlin.Unit.INSTANCE;
				} catch (final Throwable thrown) {
					loaded = new util.Failure(thrown);
				}

				return !(loaded instanceof util.Failure);
			}
		}
	}
}
