/*
 * Coordinates session-token fetches so that concurrent callers asking for the same cache key share
 * one network request, and so that responses arriving after a sign-out, reset or per-session
 * invalidation cannot repopulate the token cache. A global runtime generation and per-session
 * generations, all guarded by one lock, are captured in a FetchContext when a fetch starts. They
 * are compared again before any cache write or shared-result hand-off, and a mismatch turns the
 * result into a local superseded failure. Invalidation paths detach in-flight deferreds under the
 * lock and complete them after releasing it, so joined waiters always wake.
 */
package com.dradalin.api.session

import com.dradalin.api.Clerk
import com.dradalin.api.log.ClerkLogger
import com.dradalin.api.network.ClerkApi
import com.dradalin.api.network.model.error.ClerkErrorResponse
import com.dradalin.api.network.model.token.TokenResource
import com.dradalin.api.network.serialization.ClerkResult
import com.dradalin.api.network.serialization.localFailure
import com.dradalin.api.network.serialization.successOrNull
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.ensureActive

/**
 * Shared fetch coordinator for session tokens.
 *
 * Concurrent token retrieval for the same cache key is deduplicated so one network request serves all callers.
 * Successful responses are stored in the cache when they are fresher than the cached entry.
 *
 * [signOut] advances the runtime, records the signed-out sessions and completes joined in-flight tasks with a local
 * superseded failure. [reset] advances the runtime and completes in-flight tasks the same way, but does not record
 * any signed-out sessions.
 */
internal class SessionTokenFetcher(private val jwtManager: JWTManager = JWTManagerImpl()) {
    /**
     * In-flight fetches keyed by token cache key. An owner removes its own entry by key and
     * instance, so a newer task registered under the same key is left alone; invalidation paths
     * remove entries and then complete them with a superseded failure.
     */
    private val tokenTasks =
        ConcurrentHashMap<String, CompletableDeferred<ClerkResult<TokenResource, ClerkErrorResponse>>>()
    /**
     * Guards the generation counters, signedOutSessions and the compound updates to
     * SessionTokensCache and tokenTasks; the plain mutable fields below are read and written only
     * while holding it.
     */
    private val runtimeLock = Any()
    /**
     * Incremented by signOut and reset; any FetchContext captured with an older value is stale.
     */
    private var runtimeGeneration = 0L
    /**
     * A missing entry counts as 0. A value above 0 means the session's tokens were superseded
     * locally since the last runtime advance, which changes the snapshot, fallback and reissue
     * rules. Every runtime advance clears this map.
     */
    private val sessionGenerations = mutableMapOf<String, Long>()
    /**
     * Session ids refused by getTokenResult unless the current Client still lists them.
     */
    private val signedOutSessions = mutableSetOf<String>()

    /**
     * Both fields are chosen in the same critical section, so they describe the same generation
     * state.
     */
    internal data class AuthorizationTokenSelection(
        val token: TokenResource?,
        val fallbackFactorVerificationAge: List<Int>?,
    )

    /** Forgets all sessions that were recorded as signed out. */
    internal fun clearSignedOutSessions() {
        synchronized(runtimeLock) { signedOutSessions.clear() }
    }

    /** Records explicitly ended sessions and completes all in-flight work without stranding cleanup callers. */
    internal fun signOut(sessionIds: Collection<String>) {
        // Tasks are detached under the lock but completed after it is released, so waiters resume
        // without the lock held.
        val tasksToCancel =
            synchronized(runtimeLock) {
                // Advancing the runtime makes every captured context stale, so the per-session
                // counters can safely restart from zero.
                runtimeGeneration += 1
                sessionGenerations.clear()
                signedOutSessions += sessionIds
                SessionTokensCache.clear()
                tokenTasks.values.toList().also { tokenTasks.clear() }
            }
        tasksToCancel.forEach { it.complete(supersededFailure()) }
    }

    /**
     * Marks sessions as signed out and supersedes their tokens.
     *
     * This does not advance the runtime generation; it bumps each session's generation so that an older in-flight
     * response for these sessions can no longer update the cache.
     */
    internal fun fenceSignedOutSessions(sessionIds: Collection<String>) {
        // Unlike removeSession, in-flight tasks stay registered; their owners still finish, but
        // isCurrentRuntime then fails and they return superseded failures instead of writing to
        // the cache.
        synchronized(runtimeLock) {
            signedOutSessions += sessionIds
            sessionIds.forEach { supersedeSessionTokensUnderLock(it) }
        }
    }

    private fun releaseRuntime(updateSignedOutSessions: () -> Unit) {
        val tasksToCancel =
            synchronized(runtimeLock) {
                runtimeGeneration += 1
                sessionGenerations.clear()
                updateSignedOutSessions()
                SessionTokensCache.clear()
                tokenTasks.values.toList().also { tokenTasks.clear() }
            }
        tasksToCancel.forEach { it.complete(supersededFailure()) }
    }

    /**
     * Also records the id as signed out, so later getTokenResult calls fail unless the current
     * Client still lists the session.
     */
    internal fun removeSession(sessionId: String) {
        val tasksToCancel =
            synchronized(runtimeLock) {
                signedOutSessions += sessionId
                invalidateSessionUnderLock(sessionId)
            }
        tasksToCancel.forEach { it.complete(supersededFailure()) }
    }

    /**
     * The session is not recorded as signed out, so new fetches for it still proceed, now under
     * the bumped generation.
     */
    internal fun invalidateSession(sessionId: String) {
        val tasksToCancel = synchronized(runtimeLock) { invalidateSessionUnderLock(sessionId) }
        tasksToCancel.forEach { it.complete(supersededFailure()) }
    }

    /** Resolve the listed current-Client session, if present. */
    private fun listedSession(session: Session): Session? = Clerk.clientFlow.value?.sessions?.firstOrNull { it.id == session.id }

    /** Return whether this session was locally signed out and is no longer listed by the current Client. */
    private fun isSignedOutAndUnlisted(session: Session): Boolean = listedSession(session) == null && session.id in signedOutSessions

    /**
     * Captured under the lock when a fetch starts; isCurrentRuntime compares its two generations
     * with the live ones before each cache write and before a shared result is returned.
     */
    private data class FetchContext(
        val session: Session,
        val cacheKey: String,
        val sessionMinterEnabled: Boolean,
        val runtimeGeneration: Long,
        val sessionGeneration: Long,
    )

    /**
     * Callers must hold runtimeLock. Example: a session with no entry goes to 1, then 2 on the
     * next call, and any context captured at 0 or 1 is then stale.
     */
    private fun supersedeSessionTokensUnderLock(sessionId: String) {
        sessionGenerations[sessionId] = (sessionGenerations[sessionId] ?: 0L) + 1
        SessionTokensCache.removeTokens(sessionId)
    }

    /**
     * Callers must hold runtimeLock and complete the returned tasks after releasing it. mapNotNull
     * skips keys whose owner removed its task in between, since owners unregister without the
     * lock.
     */
    private fun invalidateSessionUnderLock(
        sessionId: String,
    ): List<CompletableDeferred<ClerkResult<TokenResource, ClerkErrorResponse>>> {
        supersedeSessionTokensUnderLock(sessionId)
        return tokenTasks.keys
            .filter { it.belongsToSession(sessionId) }
            .mapNotNull { tokenTasks.remove(it) }
    }

    /**
     * Select coherent generic-token and factor-age fallbacks for one authorization-header read.
     *
     * While the session's generation has been advanced locally, the session's own factor verification age is not
     * offered as a fallback. A signed-out, unlisted session yields neither a token nor a fallback.
     */
    internal fun authorizationTokenSelection(
        session: Session,
        nowMillis: Long = System.currentTimeMillis(),
    ): AuthorizationTokenSelection =
        synchronized(runtimeLock) {
            // A session still listed by the current Client is never blanked, even if it was
            // recorded as signed out.
            if (isSignedOutAndUnlisted(session)) return@synchronized AuthorizationTokenSelection(null, null)
            // Example: after invalidateSession the entry is 1, so this is true until the next
            // signOut or reset clears the map.
            val hasPendingFailover = (sessionGenerations[session.id] ?: 0L) > 0L
            val cacheKey = session.tokenCacheKey(template = null)
            val cachedToken =
                SessionTokensCache
                    .getToken(cacheKey)
                    ?.takeIf {
                        TokenFreshness.matches(it, sessionId = session.id, organizationId = session.lastActiveOrganizationId)
                    }
            // The failover flag is passed as the third argument, matching fetchToken's
            // allowLocalOnlySnapshot = sessionGeneration > 0.
            val snapshotToken = TokenFreshness.eligibleSnapshot(session, cachedToken, hasPendingFailover)
            val token =
                if (snapshotToken != null) {
                    // With both candidates present, pickFreshest chooses and TieBreaker.EXISTING
                    // settles ties; without a snapshot the filtered cache entry, possibly null, is
                    // used as is.
                    TokenFreshness.pickFreshest(cachedToken, snapshotToken, nowMillis, TokenFreshness.TieBreaker.EXISTING)
                } else {
                    cachedToken
                }
            AuthorizationTokenSelection(
                token,
                session.factorVerificationAge.takeUnless { hasPendingFailover },
            )
        }

    /**
     * Every failure, including the pending and superseded local failures, is reduced to null by
     * successOrNull; getTokenResult keeps the error code.
     */
    suspend fun getToken(
        session: Session,
        options: GetTokenOptions = GetTokenOptions(),
    ): TokenResource? = getTokenResult(session, options).successOrNull()

    /**
     * Resolution order: the current Client's listed copy of the session wins; otherwise the passed
     * session is used unless it was recorded as signed out, in which case the call fails locally
     * with the superseded code and no request is made.
     */
    suspend fun getTokenResult(
        session: Session,
        options: GetTokenOptions = GetTokenOptions(),
    ): ClerkResult<TokenResource, ClerkErrorResponse> {
        val context =
            synchronized(runtimeLock) {
                // synchronized is inline, so this return leaves getTokenResult directly and the
                // lock is released on the way out.
                val session = listedSession(session) ?: session.takeUnless { it.id in signedOutSessions }
                    ?: return signedOutSessionFailure()
                // The environment flag and both generations are read in one critical section, so
                // the context reflects a single consistent state.
                FetchContext(
                    session = session,
                    cacheKey = session.tokenCacheKey(options.template),
                    sessionMinterEnabled = Clerk.environment?.authConfig?.sessionMinter == true,
                    runtimeGeneration = runtimeGeneration,
                    sessionGeneration = sessionGenerations[session.id] ?: 0,
                )
            }

        // Reject early when the session is currently pending; a typed local failure gives callers
        // a stable code to match instead of a network round trip.
        if (context.session.status == Session.SessionStatus.PENDING) {
            ClerkLogger.w(
                "Cannot fetch token: the session is pending. The user has tasks to complete before the " +
                    "session can be activated.",
            )
            return pendingSessionFailure(context.session.id)
        }

        return fetchTokenWithDeduplication(context, options)
    }

    /**
     * Example: two callers with one cache key arrive; the first wins putIfAbsent and runs
     * fetchToken, and the second awaits that deferred. If the owner is cancelled, the joiner gets
     * null from awaitSharedTask and re-enters this method, where it can register a new task.
     */
    private suspend fun fetchTokenWithDeduplication(
        context: FetchContext,
        options: GetTokenOptions,
    ): ClerkResult<TokenResource, ClerkErrorResponse> {
        ClerkLogger.d(
            "Fetching token for session ${context.session.id} with options: $options and cache key: ${context.cacheKey}",
        )
        // skipCache bypasses sharing, so a forced fetch is never answered by another caller's
        // result, which may have come from the cache.
        if (options.skipCache) return fetchToken(context, options)

        val newTask = CompletableDeferred<ClerkResult<TokenResource, ClerkErrorResponse>>()
        val existing =
            synchronized(runtimeLock) {
                // Checked before registering so that a stale context cannot publish a task after
                // invalidation paths have already swept the map.
                if (!isCurrentRuntime(context)) return supersededFailure()
                tokenTasks.putIfAbsent(context.cacheKey, newTask)
            }
        if (existing == null) {
            return try {
                val result = fetchToken(context, options)
                newTask.complete(result)
                result
            } catch (cancellation: CancellationException) {
                // Cancelling the deferred makes joiners' await throw, which awaitSharedTask turns
                // into a retry rather than a failure.
                tokenTasks.remove(context.cacheKey, newTask)
                newTask.cancel(cancellation)
                throw cancellation
            } catch (throwable: Throwable) {
                // Joiners receive the same exception, because their await rethrows it.
                newTask.completeExceptionally(throwable)
                throw throwable
            } finally {
                // Unregistering after completion makes the next caller start a fresh fetch; a
                // finished deferred left in the map would otherwise hand out its old result
                // forever.
                tokenTasks.remove(context.cacheKey, newTask)
            }
        }

        return awaitSharedTask(context, existing) ?: fetchTokenWithDeduplication(context, options)
    }

    /**
     * Returns null only when the owner was cancelled and this caller is still active; ensureActive
     * rethrows when this caller itself was cancelled.
     */
    private suspend fun awaitSharedTask(
        context: FetchContext,
        task: CompletableDeferred<ClerkResult<TokenResource, ClerkErrorResponse>>,
    ): ClerkResult<TokenResource, ClerkErrorResponse>? {
        val result =
            try {
                task.await()
            } catch (cancellation: CancellationException) {
                coroutineContext.ensureActive()
                // The owner's cancellation cannot cancel this joined caller. Returning null lets the
                // caller start a new task instead of failing all current joiners.
                ClerkLogger.d("Shared token request was cancelled by its owner: ${cancellation.message}")
                // Removes the cancelled task if it is still registered, so the retry can register
                // a new one.
                tokenTasks.remove(context.cacheKey, task)
                return null
            }
        // The owner's context may have matched, but an invalidation can land after it finished;
        // re-checking against this caller's own context turns such a result into a superseded
        // failure.
        return result.supersededIfInvalidatedSince(context)
    }

    private fun ClerkResult<TokenResource, ClerkErrorResponse>.supersededIfInvalidatedSince(
        context: FetchContext,
    ): ClerkResult<TokenResource, ClerkErrorResponse> = if (isCurrentRuntime(context)) this else supersededFailure()

    /**
     * A context is current only if neither the runtime nor this session's generation has moved.
     * The lock is reentrant, so calls from inside other synchronized blocks in this class work.
     */
    private fun isCurrentRuntime(context: FetchContext): Boolean =
        synchronized(runtimeLock) {
            context.runtimeGeneration == runtimeGeneration &&
                context.sessionGeneration == (sessionGenerations[context.session.id] ?: 0L)
        }

    private suspend fun fetchToken(
        context: FetchContext,
        options: GetTokenOptions,
    ): ClerkResult<TokenResource, ClerkErrorResponse> {
        if (!isCurrentRuntime(context)) return supersededFailure()

        // Seed the cache from the session's token snapshot. This runs under the runtime lock so the
        // hydration cannot land after the session or runtime was invalidated.
        if (options.template == null) {
            synchronized(runtimeLock) {
                if (isCurrentRuntime(context)) {
                    // Hydration happens only for the default template, and a local-only snapshot
                    // is allowed only after this session's generation was advanced locally.
                    TokenFreshness
                        .eligibleSnapshot(
                            session = context.session,
                            cachedToken = SessionTokensCache.getToken(context.cacheKey),
                            allowLocalOnlySnapshot = context.sessionGeneration > 0,
                        )?.also { SessionTokensCache.hydrate(context.cacheKey, it) }
                }
            }
        }
        val cachedToken =
            if (options.skipCache) {
                null
            } else {
                SessionTokensCache.getToken(context.cacheKey)?.also {
                    ClerkLogger.d("Found cached token for session ${context.session.id}")
                }
            }
        // Read the jwt session claims and determine if they are expired
        val isValidToken =
            cachedToken?.let { isTokenValid(it, options.expirationBuffer) }?.also { isValid ->
                val status = if (isValid) "still valid" else "expired"
                ClerkLogger.d("Cached token is $status for session ${context.session.id}")
            }
        // Re-checked after the cache reads, since another thread may have invalidated the session
        // meanwhile; a token from before that change is then not returned.
        if (!isCurrentRuntime(context)) return supersededFailure()
        // Return the cached token if it is still valid
        if (isValidToken == true && cachedToken != null) return ClerkResult.success(cachedToken)

        // Fetch a new token if the cached token is not valid or not found
        return try {
            val tokensRequest = requestToken(context, options)
            reconcileTokenResponse(context, tokensRequest)
        } catch (cancellation: CancellationException) {
            // Cancellation is rethrown so that it stays coroutine cancellation; any other
            // exception becomes an unknownFailure result.
            throw cancellation
        } catch (exception: Exception) {
            ClerkLogger.e("Failed to fetch token: ${exception.message}")
            ClerkResult.unknownFailure(exception)
        }
    }

    private suspend fun requestToken(
        context: FetchContext,
        options: GetTokenOptions,
    ): ClerkResult<TokenResource, ClerkErrorResponse> {
        val session = context.session
        return if (options.template == null) {
            val cachedToken = SessionTokensCache.getToken(context.cacheKey)
            val currentStaticToken =
                if (context.sessionGeneration > 0) {
                    // A locally advanced generation prefers this generation's cache entry over the
                    // session's own last active token.
                    cachedToken ?: session.lastActiveToken
                } else {
                    // With no local supersede, the static JWT is whichever of the last active
                    // token and the cached entry pickFreshest returns, falling back to the last
                    // active token when nothing is cached.
                    cachedToken?.let { TokenFreshness.pickFreshest(session.lastActiveToken, it) } ?: session.lastActiveToken
                }
            ClerkApi.session.tokens(
                session.id,
                organizationId = session.lastActiveOrganizationId.orEmpty(),
                staticJwt = currentStaticToken?.jwt.takeIf { context.sessionMinterEnabled },
                // Ask for a reissued token when the cache is skipped, or when a locally advanced
                // generation has no cached token.
                forceReissue =
                    "true".takeIf {
                        // Example: with the minter enabled, skipCache false, generation 1 and an
                        // empty cache, forceReissue is "true"; at generation 0 it is null unless
                        // skipCache is set. Without the minter, neither staticJwt nor forceReissue
                        // is sent.
                        context.sessionMinterEnabled &&
                            (options.skipCache || context.sessionGeneration > 0 && cachedToken == null)
                    },
            )
        } else {
            // Template requests carry no organization, static JWT or reissue hint, and fetchToken
            // never seeds their cache entry from the session snapshot.
            ClerkApi.session.tokens(session.id, options.template)
        }
    }

    private fun reconcileTokenResponse(
        context: FetchContext,
        tokensRequest: ClerkResult<TokenResource, ClerkErrorResponse>,
    ): ClerkResult<TokenResource, ClerkErrorResponse> {
        // A stale context yields a superseded failure even when the server succeeded. A null value
        // here means a current failure, which goes on to the session-clearing check.
        val storeResult =
            synchronized(runtimeLock) {
                if (!isCurrentRuntime(context)) return@synchronized supersededFailure()
                if (tokensRequest is ClerkResult.Success) {
                    // The cache keeps an existing entry that is fresher, but the response itself
                    // is still returned to the caller.
                    SessionTokensCache.storeIfFresher(context.cacheKey, tokensRequest.value)
                    return@synchronized tokensRequest
                }
                null
            }
        if (storeResult != null) return storeResult

        // Session-clearing side effects run outside the runtime lock.
        clearSessionStateOutsideRuntimeLock(context, tokensRequest)
        return tokensRequest
    }

    private fun clearSessionStateOutsideRuntimeLock(
        context: FetchContext,
        tokensRequest: ClerkResult<TokenResource, ClerkErrorResponse>,
    ) {
        // Only the first error whose code matches decides the outcome; the loop returns right
        // after it.
        val errors = (tokensRequest as? ClerkResult.Failure)?.error?.errors.orEmpty()
        if (errors.isEmpty()) return
        errors.forEach { error ->
            if (error.code?.lowercase() in sessionInvalidationErrorCodes) {
                // Only the session Clerk currently holds is cleared, so a failure for another
                // session never wipes the active one.
                if (Clerk.session?.id == context.session.id) {
                    ClerkLogger.w("The session can no longer issue tokens. Clearing local session and user state.")
                    Clerk.clearSessionAndUserState()
                }
                return
            }
        }
    }

    private fun isTokenValid(
        token: TokenResource,
        bufferSeconds: Long,
    ): Boolean {
        return try {
            val jwt = jwtManager.createFromString(token.jwt)
            val expDate = jwt.expiresAt
            val currentTime = System.currentTimeMillis()
            // Example: with a 10-second buffer, a token expiring 8 seconds from now counts as
            // invalid and is refetched; a token without an expiry, or one that fails to parse, is
            // also invalid.
            expDate != null && (expDate.time - currentTime) > (bufferSeconds * 1000L)
        } catch (e: Exception) {
            ClerkLogger.w("Failed to parse JWT expiration: ${e.message}")
            false
        }
    }

    /**
     * Same steps as signOut except that signedOutSessions is untouched, so sessions already
     * recorded as signed out stay refused until clearSignedOutSessions runs.
     */
    internal fun reset() {
        val tasksToCancel =
            synchronized(runtimeLock) {
                runtimeGeneration += 1
                sessionGenerations.clear()
                SessionTokensCache.clear()
                tokenTasks.values.toList().also { tokenTasks.clear() }
            }
        tasksToCancel.forEach { it.complete(supersededFailure()) }
    }

    companion object {
        /** Error code for a local `getToken` failure on a session in the `pending` status. */
        const val SESSION_PENDING_ERROR_CODE: String = "session_pending"

        /**
         * Error code for token work that was cancelled because its session or runtime was invalidated while it was
         * in flight, or because the session was already signed out.
         */
        const val TOKEN_REQUEST_SUPERSEDED_ERROR_CODE: String = "session_token_request_superseded"

        /**
         * Lazily created process-wide instance using the default JWTManagerImpl.
         */
        internal val shared by lazy { SessionTokenFetcher() }

        // Error codes that warrant clearing local session and user state.
        private val sessionInvalidationErrorCodes =
            setOf(
                "session_revoked",
                "session_expired",
                "session_ended",
                "session_removed",
                "session_replaced",
                "session_not_found",
                "session_invalid",
                "authentication_invalid",
                "signed_out",
            )

        private fun pendingSessionFailure(sessionId: String): ClerkResult.Failure<ClerkErrorResponse> =
            localFailure(
                code = SESSION_PENDING_ERROR_CODE,
                message =
                    "Cannot fetch a token for session $sessionId while it is pending. " +
                        "The user has tasks to complete before the session can be activated.",
            )

        private fun supersededFailure(): ClerkResult.Failure<ClerkErrorResponse> =
            localFailure(
                code = TOKEN_REQUEST_SUPERSEDED_ERROR_CODE,
                message = "The token request was cancelled because the session or Clerk runtime changed while it was in flight.",
            )

        /**
         * Uses the superseded code, so callers handle an already signed-out session the same way
         * as a request cancelled mid-flight; only the message differs.
         */
        private fun signedOutSessionFailure(): ClerkResult.Failure<ClerkErrorResponse> =
            localFailure(
                code = TOKEN_REQUEST_SUPERSEDED_ERROR_CODE,
                message = "The session was signed out, so it can no longer issue tokens.",
            )
    }
}
