/*
 * Publishes one support status built from three inputs guarded by a single lock: the configured
 * build, the status resolved from the environment, and the latest accepted server answer. Every
 * mutator takes the lock, changes its input, then rebuilds the status from all three in
 * publishLocked. Readers therefore always see a status consistent with the current inputs. The
 * environment is resolved against whatever build is set when it is applied, so configure should
 * come first.
 */
package com.dradalin.api.appversion

import com.dradalin.api.network.model.environment.Environment
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.JsonObject
import java.util.concurrent.atomic.AtomicLong

/**
 * Decides whether this app's version is supported.
 *
 * ## Two sources
 * **Environment**: the `nativeAppSettings.minimumSupportedVersion` Android policy matching this
 * build's package name.
 *
 * **Server answers**: per-request answers reported through [applySupportedAppVersion] and
 * [applyUnsupportedAppVersion]. An unsupported answer carries a meta object whose
 * `current_version`, `minimum_version` and `update_url` fields lead, with the environment policy
 * filling what the answer lacks.
 *
 * ## Answer order
 * Every request is numbered at send time ([nextRequest]); an answer applies only if its number
 * is greater than the last one accepted, so a slow request resolving late cannot overwrite a
 * newer answer.
 *
 * ## Reset
 * [reset] drops the build, the environment status and the server answer, and advances the
 * accepted horizon past every request already numbered, so answers to those requests that arrive
 * after the reset are ignored.
 */
object AppVersionSupport {
  /**
   * Starts as supported with an unknown version, so collectors see no block before anything is
   * configured.
   */
  private val _status = MutableStateFlow(AppVersionSupportStatus.supported(currentVersion = null))
  val status: StateFlow<AppVersionSupportStatus> = _status.asStateFlow()

  // Counts resets (not publications, which [status] carries): only [reset] increments it.
  private val _resets = MutableStateFlow(0L)
  val resets: StateFlow<Long> = _resets.asStateFlow()

  private val lock = Any()

  // The state below is written only while holding [lock], because applies may arrive from
  // different threads.
  @Volatile
  var build: AppBuild? = null
    /**
     * Volatile lets build be read without the lock; writes still happen only under it.
     */
    private set
  private var environmentStatus: AppVersionSupportStatus? = null
  private var serverAnswer: ServerAnswer? = null
  /**
   * Highest request number accepted so far. nextRequest starts at 1, so the first answer after
   * startup always passes.
   */
  private var lastAnsweredRequest = 0L

  /**
   * Kept outside the lock so numbering a request never waits on an apply in progress.
   */
  private val requestSequence = AtomicLong()

  // Sets (or clears) this app's build and republishes the status.
  fun configure(build: AppBuild?) =
    synchronized(lock) {
      this.build = build
      publishLocked()
    }

  fun applyEnvironment(environment: Environment) =
    synchronized(lock) {
      // Uses the build set at this moment. A later configure republishes but does not re-resolve
      // this status.
      environmentStatus = resolve(environment)
      publishLocked()
    }

  /** One number per outgoing request, tying its answer back to send order. */
  fun nextRequest(): Long = requestSequence.incrementAndGet()

  /**
   * A blocking answer: [meta] is the answer's meta object, the machine-readable side of it.
   * Ignored unless [request] is newer than every answer accepted so far.
   */
  fun applyUnsupportedAppVersion(
    meta: JsonObject?,
    request: Long,
  ) = synchronized(lock) {
    if (acceptAnswerLocked(request)) {
      serverAnswer = ServerAnswer.Unsupported(meta)
      publishLocked()
    }
  }

  /** A non-blocking answer clears prior blocks, but only if this request supersedes every accepted one. */
  fun applySupportedAppVersion(request: Long) =
    synchronized(lock) {
      if (acceptAnswerLocked(request)) {
        serverAnswer = ServerAnswer.Supported
        publishLocked()
      }
    }

  /**
   * Drops every answer and the state beneath it, and advances the horizon past every request
   * already numbered so their late answers are ignored.
   */
  fun reset() =
    synchronized(lock) {
      // Taken before clearing state. If request 5 was numbered before the reset, its answer is
      // ignored because 5 <= 5. Request 6, numbered afterwards, is accepted.
      lastAnsweredRequest = requestSequence.get()
      _resets.value++
      this.build = null
      environmentStatus = null
      serverAnswer = null
      publishLocked()
    }

  // Supersession check for server answers; accepted answers advance the horizon.
  private fun acceptAnswerLocked(request: Long): Boolean {
    // Equal numbers are rejected too, so a repeated answer for one request applies once. After
    // accepting 7, answers numbered 6 or 7 return false and 8 is taken.
    if (request <= lastAnsweredRequest) return false
    lastAnsweredRequest = request
    return true
  }

  private fun resolve(environment: Environment): AppVersionSupportStatus {
    val build = this.build
    val policy =
      build?.let { current ->
        environment.nativeAppSettings.minimumSupportedVersion.android
          // The policy row is matched on this build's own package name.
          .find { it.packageName == current.packageName }
      }
    return if (build == null || policy == null) {
      // No build, or no policy for it: nothing to enforce.
      AppVersionSupportStatus.supported(build?.versionCode)
    } else {
      // Example: versionCode 10 with minimum "12" gives isSupported false and minimumVersion 12. A
      // minimum of "abc" or "012" converts to null, so the build is supported and no minimum is
      // reported. An update URL that fails isStoreUrl is dropped.
      AppVersionSupportStatus(
        isSupported =
          // A minimum that isn't a valid version code means unrestricted.
          policy.minimumVersion?.let(::toVersionCode)?.let { build.versionCode >= it } ?: true,
        currentVersion = build.versionCode,
        minimumVersion = policy.minimumVersion?.let(::toVersionCode),
        updateUrl = policy.updateUrl?.takeIf(::isStoreUrl),
      )
    }
  }

  /**
   * Example: meta holding only "minimum_version": "20" gives minimum 20, the build's own version
   * code, and the environment's update URL. A null meta takes every field from those fallbacks.
   * Non-string JSON values, such as a numeric 20, are skipped by string.
   */
  private fun rejectionStatus(meta: JsonObject?): AppVersionSupportStatus =
    // The answer's fields lead; this build and the environment policy fill what the answer lacks.
    AppVersionSupportStatus(
      isSupported = false,
      currentVersion = string(meta, "current_version")?.let(::toVersionCode) ?: build?.versionCode,
      minimumVersion = string(meta, "minimum_version")?.let(::toVersionCode) ?: environmentStatus?.minimumVersion,
      updateUrl = string(meta, "update_url")?.takeIf(::isStoreUrl) ?: environmentStatus?.updateUrl,
    )

  // An unsupported answer decides the status while it stands; the environment alone before any
  // answer; after a supported answer, only a supported environment status is kept.
  private fun publishLocked() {
    _status.value =
      when (val answer = serverAnswer) {
        is ServerAnswer.Unsupported -> rejectionStatus(answer.meta)
        // Always supported. An unsupported environment status is replaced by a bare supported one,
        // so a supported answer overrides the environment minimum as well and drops its
        // minimumVersion and updateUrl.
        ServerAnswer.Supported -> environmentStatus?.takeIf(AppVersionSupportStatus::isSupported) ?: AppVersionSupportStatus.supported(build?.versionCode)
        // Before any accepted answer, or after reset, the environment status stands, or plain
        // supported when none has been applied.
        null -> environmentStatus ?: AppVersionSupportStatus.supported(build?.versionCode)
      }
  }
}
