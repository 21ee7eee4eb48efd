package adblock

import android.accessibilityservice.AccessibilityServiceInfo
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import android.view.accessibility.AccessibilityManager
import java.io.File
import java.security.MessageDigest
import adblock.App as AppInfo

/**
 * Collects the installed apps and flags those that show signs of surveillance
 * software.
 */
object StalkerwareScanner {

    /** Permitted capability => category of surveillance it reveals. */
    val permissionCategories = mapOf(
        "android.permission.ACCESS_FINE_LOCATION" to "location",
        "android.permission.ACCESS_COARSE_LOCATION" to "location",
        "android.permission.ACCESS_BACKGROUND_LOCATION" to "location",
        "android.permission.RECORD_AUDIO" to "microphone",
        "android.permission.CAMERA" to "camera",
        "android.permission.READ_SMS" to "messages",
        "android.permission.RECEIVE_SMS" to "messages",
        "android.permission.READ_CONTACTS" to "contacts",
        "android.permission.READ_CALL_LOG" to "calls",
        "android.permission.READ_PHONE_STATE" to "calls",
    )

    val categoryNames = listOf("microphone", "camera", "location", "messages", "contacts", "calls")

    val packageRegex = Regex("^[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+$")
    val certRegex = Regex("^[0-9a-f]{40}$")

    /** Installer packages of known app stores. */
    val trustedInstallers = setOf(
        "com.android.vending", "com.sec.android.app.samsungapps", "com.amazon.venezia",
        "com.huawei.appmarket", "com.xiaomi.market", "com.xiaomi.mipicks", "com.oppo.market",
        "com.heytap.market", "com.vivo.appstore", "org.fdroid.fdroid",
    )

    /**
     * The database, parsed once: package name => name, certificate hash => name,
     * and the date taken from a comment line. Lines that don't correspond to the
     * expected format are ignored.
     */
    @JvmStatic
    fun loadDatabase(context: Context): DaySnapshot {
        val raw = context.assets.open("scan/stalkerware.tsv").bufferedReader().use { it.readText() }
        val names = HashMap<String, String>()
        val labels = HashMap<String, String>()
        var day = ""
        for (line in raw.lines()) {
            if (line.startsWith("#")) {
                day = Regex("(\\d{4}-\\d{2}-\\d{2})").find(line)?.groupValues?.get(1) ?: day
                continue
            }
            val t = line.split(*charArrayOf('\t'))
            if (t.size != 3 || t[2].isBlank()) continue
            when {
                t[0] == "package" && packageRegex.containsMatchIn(t[1]) -> names[t[1]] = t[2]
                t[0] == "cert" && certRegex.containsMatchIn(t[1]) -> labels[t[1]] = t[2]
            }
        }
        return DaySnapshot(names, labels, day)
    }

    /**
     * Asks Android for the installed inventory: granted permissions, enabled
     * services, launcher presence, installer and certificate hashes. Queries
     * that fail yield empty collections.
     */
    fun collectAppInfos(context: Context): List<AppInfo> {
        val pm = context.packageManager

        // Enabled accessibility services, which can read the screen.
        val accessibility: Set<String> = runCatching {
            val am = context.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager
            am.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK)
                .mapNotNull { it.resolveInfo?.serviceInfo?.packageName }.toSet()
        }.getOrDefault(emptySet())

        // Device administrators — those that can lock the device, erase it and
        // therefore hide.
        val admins: Set<String> = runCatching {
            val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
            dpm.activeAdmins.orEmpty().map { it.packageName }.toSet()
        }.getOrDefault(emptySet())

        // Applications authorized to read each notification.
        val listeners: Set<String> = runCatching {
            Settings.Secure.getString(context.contentResolver, "enabled_notification_listeners")
                .orEmpty().split(*charArrayOf(':')).mapNotNull { it.substringBefore('/').takeIf(String::isNotBlank) }.toSet()
        }.getOrDefault(emptySet())

        // Packages that have an icon in the launcher.
        val launcher: Set<String> = runCatching {
            pm.queryIntentActivities(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0)
                .map { it.activityInfo.packageName }.toSet()
        }.getOrDefault(emptySet())

        val flags = (if (Build.VERSION.SDK_INT >= 28) PackageManager.GET_SIGNING_CERTIFICATES else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES) or
            PackageManager.GET_PERMISSIONS

        // The query itself may exceed the binder capacity; a failure yields an
        // empty list instead of surfacing a rupture.
        val packages = runCatching { pm.getInstalledPackages(flags) }.getOrDefault(emptyList())
        return packages.map { info ->
            val app = info.applicationInfo
            val name = info.packageName
            appInfo(
                packageName = info.packageName,
                label = runCatching { app?.loadLabel(pm)?.toString() }.getOrNull()?.takeIf { it.isNotBlank() } ?: info.packageName,
                system = app != null && (app.flags and (ApplicationInfo.FLAG_SYSTEM or ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0,
                icon = info.packageName in launcher,
                store = runCatching {
                    val source = if (Build.VERSION.SDK_INT >= 30) pm.getInstallSourceInfo(name).installingPackageName else @Suppress("DEPRECATION") pm.getInstallerPackageName(name)
                    source in trustedInstallers
                }.getOrDefault(false),
                certificates = signatureHashes(info),
                granted = info.requestedPermissions?.zip((info.requestedPermissionsFlags ?: IntArray(0)).asList())
                    ?.filter { (_, f) -> f and PackageInfo.REQUESTED_PERMISSION_GRANTED != 0 }
                    ?.map { it.first }?.toSet().orEmpty(),
                readsScreen = info.packageName in accessibility,
                admin = info.packageName in admins,
                readsNotifications = info.packageName in listeners,
            )
        }
    }

    /**
     * Reasons why [app] is under suspicion — or null if not. The scanner's own
     * package is skipped, and system apps are only flagged when the database
     * knows them.
     */
    @JvmStatic
    fun classifyApp(app: AppInfo, database: DaySnapshot, ownPackage: String): Finding? {
        if (app.packageName == ownPackage) return null
        val name = database.entries[app.packageName]
            ?: app.certificates.firstNotNullOfOrNull { database.labels[it] }
        val risks = mutableListOf<AppRisk>()
        if (name != null) risks += AppRisk.KNOWN
        if (!app.system) {
            if (app.readsScreen) risks += AppRisk.READS_SCREEN
            if (app.admin) risks += AppRisk.ADMIN
            if (app.readsNotifications) risks += AppRisk.READS_NOTIFICATIONS
            val categories = categoriesOf(app)
            if (!app.icon && categories.isNotEmpty()) risks += AppRisk.HIDDEN
            if (!app.store && categories.size >= 3) risks += AppRisk.OUTSIDE_WITH_POWERS
        }
        return if (risks.isNotEmpty()) Finding(app, name, risks) else null
    }

    /** Weight of the application's internal and external caches, directories excluded. */
    fun cacheSize(context: Context): Long =
        listOfNotNull(context.cacheDir, context.externalCacheDir).sumOf { directorySize(it) }
    /** The same figure as [cacheSize], under the name the background tasks use. */
    @JvmStatic
    fun loadDatabaseSize(context: Context): Long = cacheSize(context)


    fun categoriesOf(app: AppInfo): List<String> =
        app.granted.mapNotNull { permissionCategories[it] }.distinct().sorted()

    /** SHA-1 hex digests of the package's signing certificates. */
    @JvmStatic
    fun signatureHashes(info: PackageInfo): Set<String> {
        @Suppress("DEPRECATION")
        val chains = if (Build.VERSION.SDK_INT >= 28) {
            val signing = info.signingInfo ?: return emptySet()
            if (signing.hasMultipleSigners()) signing.apkContentsSigners else signing.signingCertificateHistory
        } else info.signatures
        return chains.orEmpty().map { certificate ->
            MessageDigest.getInstance("SHA-1").digest(certificate.toByteArray())
                .joinToString("") { "%02x".format(it) }
        }.toSet()
    }

    fun directorySize(file: File): Long =
        if (file.isDirectory) file.listFiles()?.sumOf { directorySize(it) } ?: 0 else file.length()

    /** Builds the App record with the field names this scanner uses. */
    private fun appInfo(
        packageName: String, label: String, system: Boolean, icon: Boolean, store: Boolean,
        certificates: Set<String>, granted: Set<String>, readsScreen: Boolean, admin: Boolean,
        readsNotifications: Boolean,
    ): AppInfo = AppInfo(packageName, label, system, icon, store, certificates, granted, readsScreen, admin,
        readsNotifications)
}


/** App keeps its package name in pkg; this file reads it as packageName. */
private val AppInfo.packageName: String get() = pkg
