package adblock

import android.content.Context
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * The filter-list loader: one per process, shared by every ShieldActivity. ShieldListsTask mode 0
 * (started on [executor] by the first activity) calls [ensure], which builds the [engine] that
 * ShieldWebClient asks about each request, and the element-hiding [script] that every tab runs
 * at document start. Callers wait for a load under this object's lock: a callback goes to
 * [waiting] while [loading], and runs on [executor] once [loaded] is set.
 *
 * Java reads the members as statics (ShieldLoader.engine, ShieldLoader.instance for the lock);
 * ShieldListsTask.kt names the same object Shield.
 */
object ShieldLoader {
    /** This object, the lock Java code takes with synchronized (ShieldLoader.instance). */
    @JvmField
    val instance: ShieldLoader = this

    /** The filter lists, by the name the list server knows them by (/v1/shield/list/<name>). */
    @JvmField
    val LISTS: List<String> = listOf("ads", "privacy")

    /** The loader's single background thread; a daemon, so it never keeps the process alive. */
    @JvmField
    val executor: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "shield-lists").apply { isDaemon = true }
    }

    /** Callbacks waiting for the first load. Read and changed only under this object's lock. */
    @JvmField
    val waiting: MutableList<() -> Any?> = ArrayList()

    /** The same list under the name ShieldListsTask uses. */
    val pending: MutableList<() -> Any?> get() = waiting

    /** True while a load is running. Read and changed only under this object's lock. */
    @JvmField
    var loading: Boolean = false

    /** Non-null once a load has finished: the engine of the latest load. */
    @JvmField
    @Volatile
    var loaded: Any? = null

    @JvmField
    @Volatile
    var engine: FilterEngine? = null

    /** The element-hiding script built from the engine's selectors, run at each page start. */
    @JvmField
    @Volatile
    var script: String? = null

    /** The file in filesDir that keeps the latest download of a list. */
    @JvmStatic
    fun fileName(name: String): String = "shield-list-$name.txt"

    /** The asset a list starts from until a download has been kept. */
    @JvmStatic
    fun assetName(name: String): String = "shield/lists/$name.txt"

    /**
     * A download is kept only if it is a filter list: not an HTML page, and with at least one
     * network or element-hiding rule that buildRuleSet accepts.
     */
    @JvmStatic
    fun isValidList(text: String): Boolean {
        val first = text.lineSequence().map { it.trim() }.firstOrNull { it.isNotEmpty() } ?: return false
        if (first.startsWith("<")) return false
        val engine = AdBlockUtils.buildRuleSet(text)
        return engine.count > 0 || engine.genericHideSelectors.isNotEmpty() || engine.hostHideSelectors.isNotEmpty()
    }

    /**
     * Reads every list (the kept download, else the bundled asset, else nothing), builds the
     * engine and the script, and publishes them together.
     */
    @JvmStatic
    fun ensure(context: Context) {
        val texts = LISTS.map { name -> readList(context, name) }
        val built = AdBlockUtils.buildRuleSet(*texts.toTypedArray())
        val hiding = buildScript(built)
        synchronized(this) {
            engine = built
            script = hiding
            loaded = built
        }
    }

    private fun readList(context: Context, name: String): String {
        val kept = File(context.filesDir, fileName(name))
        if (kept.isFile) {
            runCatching { return kept.readText() }
        }
        return runCatching {
            context.assets.open(assetName(name)).bufferedReader().use { it.readText() }
        }.getOrDefault("")
    }

    /**
     * The page script: it picks the selectors for location.hostname (generic ones unless the site
     * has a $generichide or $elemhide exception, the site's own, less the site's exceptions) and
     * adds one style rule per selector, so a selector the browser cannot parse drops only itself.
     */
    @JvmStatic
    fun buildScript(engine: FilterEngine): String {
        val out = StringBuilder(4096)
        out.append("(function(g,h,u,gb,eb){try{")
        out.append("var n=(location.hostname||'').toLowerCase().replace(/\\.+$/,'');if(!n)return;")
        out.append("var ps=[];for(var x=n;;){ps.push(x);var i=x.indexOf('.');if(i<0)break;x=x.slice(i+1)}")
        out.append("function inList(l){for(var i=0;i<ps.length;i++)if(l.indexOf(ps[i])>=0)return true;return false}")
        out.append("if(inList(eb))return;")
        out.append("var un={};ps.forEach(function(p){(u[p]||[]).forEach(function(s){un[s]=1})});")
        out.append("var out=[];function add(s){if(!un[s]){un[s]=1;out.push(s+'{display:none!important}')}}")
        out.append("if(!inList(gb))g.forEach(add);ps.forEach(function(p){(h[p]||[]).forEach(add)});")
        out.append("if(!out.length)return;var st=document.createElement('style');st.textContent=out.join('\\n');")
        out.append("var put=function(){(document.head||document.documentElement).appendChild(st)};")
        out.append("if(document.documentElement)put();else document.addEventListener('DOMContentLoaded',put);")
        out.append("}catch(e){}})(")
        AdBlockUtils.appendJsonArray(out, engine.genericHideSelectors)
        out.append(',')
        AdBlockUtils.appendJsonMap(out, HashMap(engine.hostHideSelectors))
        out.append(',')
        AdBlockUtils.appendJsonMap(out, HashMap(engine.hostUnhideSelectors))
        out.append(',')
        AdBlockUtils.appendJsonArray(out, engine.genericHideBypass.sorted())
        out.append(',')
        AdBlockUtils.appendJsonArray(out, engine.elemHideBypass.sorted())
        out.append(");")
        return out.toString()
    }
}
