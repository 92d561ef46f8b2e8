/*
 * Runs a staged coach-plan screen: onCreate resolves the owner account and sport domain, then
 * reads back a suggested, chat-opened or stored draft, or draws the start page. Each network
 * request raises requestSeq (mirrored in draftSeq) and gives its callback that value; runIfCurrent
 * later drops replies whose token is stale or whose screen is finishing, destroyed or released.
 * render rebuilds the whole column from stage, step and the answer fields, after folding in any
 * new draft a callback left in the draft field. Adoption takes two passes: adoptDraft first sends
 * the adoption, and once adoptResponse is set, adoptWeeks reads the adopted weeks back from the
 * formal calendar, starting at week 0.
 */
package com.example.relay_apk.ui

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import app.achievements.WeeklyDraftHolder
import app.i18n.LanguageStrings
import app.i18n.LanguageText
import app.plan.PlanReply
import app.plan.TrainingPlanUtils
import app.session.Account
import app.session.CoachApiClient
import app.session.SessionManager
import app.workout.CoachHelpers
import com.example.relay_apk.R
import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject

/**
 * The coach plan builder: four questions, a generated draft of one to eight weeks, text
 * refinements, and adoption into the formal training calendar, which is then read back week by
 * week. Stages: 1 start, 2 questions (steps 0 to 3), 3 generating, 4 draft, 5 refining,
 * 6 adopting, 10 adopted.
 */
class CoachPlanBuilderActivity : androidx.appcompat.app.l_2() {
    /**
     * Created in onCreate and used for every CoachApiClient lookup; the non-null assertions in
     * loadDraft, adoptWeeks and deleteDraft depend on onCreate having run first.
     */
    @JvmField var sessionStore: SessionManager? = null
    /** The account the screen was opened for; requests and replies are checked against it. */
    @JvmField var ownerSession: Account? = null
    /**
     * Set to ownerSession in onCreate.
     */
    @JvmField var account: Account? = null
    /**
     * Read-only alias of ownerSession, the account that requests are checked against.
     */
    val session: Account? get() = ownerSession
    /**
     * Set by checkSessionValid. It is true only when a screen that had an owner finds that owner
     * no longer valid, and false when there never was an owner.
     */
    @JvmField var accountSwitched = false
    /**
     * The sport the screen was opened for. It goes into every draft URL and into the pointer key,
     * and checkSessionValid stops everything once the current sport mode differs from it.
     */
    @JvmField var coachDomain: String = "running"
    /**
     * A copy of coachDomain taken in onCreate.
     */
    @JvmField var domain: String = "running"

    /** Generation of requests; a reply carrying an older value is dropped. */
    @JvmField var requestSeq = 0L
    /**
     * Kept equal to requestSeq by loadDraft, deleteDraft, requestToken and render, which takes the
     * larger of the two. runIfCurrent accepts a token that matches either one.
     */
    @JvmField var draftSeq = 0L
    @JvmField var lifecycleSeq = 0L
    /**
     * The generation of the latest loadDraft call.
     */
    @JvmField var loadGeneration = 0L
    @JvmField var evidenceSeq = 0L
    /**
     * Writing through requestToken moves both counters together. For example, setting 7 leaves
     * requestSeq = draftSeq = 7; if only requestSeq were lowered, render's maxOf would lift it
     * back to a higher draftSeq.
     */
    var requestToken: Long
        get() = requestSeq
        set(value) { requestSeq = value; draftSeq = value }

    /**
     * Selects render's branch. Stages 3, 5 and 6 count as busy, and while busy addButton disables
     * every button that is not a CoachPlanActionTask.
     */
    @JvmField var stage = 1
    /**
     * Copied from stage at the end of each render and by failWith. A phase of 3 seen while stage
     * is 2 makes render switch to the generating stage 3.
     */
    @JvmField var phase = 1
    /**
     * The question index, 0 to 3, within stage 2. renderQuestions shows it as step + 1 of 4, and
     * on step 3 the forward button reads as generate.
     */
    @JvmField var step = 0
    /**
     * Drawn under the title whenever it is non-empty. checkSessionValid, loadDraft, deleteDraft,
     * adoptDraft and failWith set it.
     */
    @JvmField var status = ""
    /**
     * Drawn at the bottom of the page. setBusy(true) and resetFormFields clear it.
     */
    @JvmField var errorText = ""
    /**
     * Localized when drawn.
     */
    @JvmField var offlineNote = ""
    @JvmField var feedbackNote = ""
    @JvmField var contextLoading = false
    @JvmField var evidence: JSONObject? = null
    @JvmField var evidenceLoading = false
    @JvmField var evidenceError = ""
    /**
     * Set in onDestroy. runIfCurrent checks it together with isFinishing and isDestroyed.
     */
    @JvmField var released = false

    // The four questions.
    @JvmField var goal = ""
    /**
     * Mirrors goal; applyPlan and syncInputsToFields copy it over.
     */
    @JvmField var goalType = ""
    @JvmField var raceName = ""
    @JvmField var raceDistance = ""
    @JvmField var raceDate = ""
    /**
     * validateCurrentStep accepts only 2 to 6, which are exactly the choices the step-1 row
     * offers.
     */
    @JvmField var daysPerWeek = 3
    /**
     * Overwritten from daysPerWeek on every syncInputsToFields.
     */
    @JvmField var sessionsPerWeek = 3
    /**
     * Only 30, 45, 60 or 90 passes validation.
     */
    @JvmField var sessionMinutes = 45
    /**
     * Chosen from 1 to 8 in step 2. weekRangeLabel does not read it; it takes the span from the
     * draft's expanded weeks instead.
     */
    @JvmField var weekCount = 1
    @JvmField var weekStart: String? = null
    @JvmField var terrain = "flat"
    @JvmField var intensity = "standard"
    /**
     * Keeps weekday codes in insertion order, but buildAnswers sends them in WEEKDAY_CODES order
     * by filtering that list.
     */
    @JvmField val offDays: MutableSet<String> = LinkedHashSet()
    /**
     * The same set object as offDays, not a copy, so a change made through either name shows in
     * both.
     */
    @JvmField val restDays: MutableSet<String> = offDays
    /**
     * Holds the injury codes knee, ankle, calf and shin, toggled in the last question and sent in
     * the order they were picked.
     */
    @JvmField val injuries: MutableSet<String> = LinkedHashSet()
    @JvmField val selectedOptions: MutableSet<String> = LinkedHashSet()
    @JvmField val expandedIds: MutableSet<String> = HashSet()

    // The draft and its conversation.
    @JvmField var draftPlan: PlanReply? = null
    /**
     * The slot callbacks fill with a new reply. render promotes it to draftPlan only when it is a
     * different object from joinedDraft.
     */
    @JvmField var draft: PlanReply? = null
    /**
     * The draft object render joined last. The comparison is by identity, so a newly parsed reply
     * with equal content still counts as new.
     */
    private var joinedDraft: PlanReply? = null
    /** The draft request in flight and the last draft error; a draft answer clears both. */
    @JvmField var draftRequest: JSONObject? = null
    @JvmField var draftError: String? = null
    /** The draft's sessions as listed, and the session and day picked among them. */
    @JvmField var sessionItems: JSONArray = JSONArray()
    @JvmField var selectedSession: JSONObject? = null
    @JvmField var selectedDay: String? = null

    fun clearSelection() {
        selectedSession = null
        selectedDay = null
    }
    /**
     * Parsed in onCreate only when the intent's owner id matches. Its draftId takes precedence
     * over the chat draft and the stored pointer.
     */
    @JvmField var suggestedDraft: WeeklyDraftHolder? = null
    /**
     * Filled only when storedDraftPointer falls back to the older key that has no sport in it.
     */
    @JvmField var legacyPointerId: String? = null
    /**
     * The id passed to the latest loadDraft.
     */
    @JvmField var loadingDraftId: String? = null
    /**
     * The draft_id extra of the intent.
     */
    @JvmField var chatEntryDraftId: String? = null
    /** The client action id of a pending adoption, reused when the same adoption is sent again. */
    @JvmField var actionId: String? = null
    /**
     * null means the adoption has not been answered yet, and adoptDraft branches on that.
     * adoptWeeks stops if this object is replaced while a read-back is in flight.
     */
    @JvmField var adoptResponse: JSONObject? = null
    @JvmField var adoptLoadChanged = false
    /**
     * renderPreview copies it into adoptResponse before it re-enters adoptDraft.
     */
    @JvmField var preview: JSONObject? = null
    /**
     * A list of objects with role and text. renderDraft shows the role user as the user and every
     * other role as the coach.
     */
    @JvmField var messages = JSONArray()
    /**
     * Survives each rebuild because render recreates the refine input from it.
     */
    @JvmField var refineText = ""
    @JvmField var pendingRefine: JSONObject? = null
    @JvmField var pendingGenerate: JSONObject? = null
    @JvmField var lastDraftRequest: JSONObject? = null
    /**
     * Held for the dialog's delete button, so the draft deleted is the one that was current when
     * the user was asked.
     */
    @JvmField var pendingDeleteId: String? = null
    @JvmField var deleteThenRestart = false
    /**
     * The stage failWith(6) returns to: 10 when an adopted draft was being deleted, otherwise 4.
     */
    @JvmField var deleteReturnStage = 4

    @JvmField var scrollView: ScrollView? = null
    @JvmField var refineInput: EditText? = null
    private var content: LinearLayout? = null
    /**
     * The race inputs exist only while the last question of a race goal is drawn. render nulls
     * them on every pass, so syncInputsToFields skips the ones that are absent.
     */
    private var raceNameInput: EditText? = null
    private var raceDistanceInput: EditText? = null
    private var raceDateInput: EditText? = null

    /**
     * Order matters: the owner and domain must be resolved before storedDraftPointer, which keys
     * on both, and the content column must exist before render, which returns early without it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val store = SessionManager(this)
        sessionStore = store
        ownerSession = Account.fromSession(store)
        account = ownerSession
        // Falls back to the current sport mode when the intent names no domain.
        coachDomain = intent.getStringExtra("coach_domain") ?: CoachHelpers.getCurrentSportMode(this)
        domain = coachDomain
        chatEntryDraftId = intent.getStringExtra("draft_id")
        // The week the coach tab shows; a new draft starts there.
        weekStart = intent.getStringExtra("plan_week_start")
        val suggested = intent.getStringExtra("suggested_weekly_draft")
        // A missing owner extra reads as 0L, so the suggestion is used only when it names the
        // signed-in user id. A parse failure leaves suggestedDraft null, and the other pointers
        // are tried instead.
        if (suggested != null && intent.getLongExtra("suggested_weekly_owner", 0L) == ownerSession?.userId) {
            suggestedDraft = try {
                // Wraps the text under suggested_draft, the shape parseSuggestedDraft reads.
                WeeklyDraftHolder.parseSuggestedDraft(JSONObject().put("suggested_draft", JSONObject(suggested)))
            } catch (e: Exception) {
                null
            }
        }
        val scroll = ScrollView(this)
        val column = LinearLayout(this)
        column.orientation = LinearLayout.VERTICAL
        val pad = dp(16)
        column.setPadding(pad, pad, pad, pad)
        scroll.addView(column, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        scrollView = scroll
        content = column
        setContentView(scroll)
        // Without an account the screen stays on the start page with a sign-in prompt. renderStart
        // shows no start button here because there is no owner.
        if (ownerSession == null) {
            status = "请先登录后再制定训练计划"
            render(false)
            return
        }
        // A suggested weekly draft, a draft opened from the chat, or the stored draft of this
        // sport is read back before anything else.
        val pointer = (suggestedDraft?.draftId as String?) ?: chatEntryDraftId ?: storedDraftPointer()
        if (pointer != null) loadDraft(pointer, false) else render(false)
    }

    override fun onDestroy() {
        // Set before super.onDestroy so that replies run during teardown are already dropped.
        released = true
        super.onDestroy()
    }

    /**
     * For example, dp(16) at density 2.75 gives round(44.0) = 44 pixels.
     */
    fun dp(value: Int): Int = Math.round(value * resources.displayMetrics.density)

    fun localize(text: String): String = LanguageStrings.localize(LanguageText.app, text)

    fun isNetworkAvailable(): Boolean {
        // Reports only whether an active network exists, not whether the service can be reached.
        val manager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        return manager?.activeNetwork != null
    }

    /** True while the screen's account is still signed in and the sport mode is unchanged; otherwise explains why not. */
    fun checkSessionValid(): Boolean {
        val owner = ownerSession
        val store = sessionStore
        // A missing store or owner fails here too. The owner must also pass isValidFor against the
        // store.
        if (owner == null || store == null || !owner.isValidFor(store)) {
            accountSwitched = owner != null
            status = "登录账号已变化，请重新打开训练计划"
            render(false)
            return false
        }
        // The sport mode is read again on every call, so switching sports anywhere else
        // invalidates this screen.
        if (coachDomain != CoachHelpers.getCurrentSportMode(this)) {
            status = "运动项目已切换，请从当前运动的教练页重新打开"
            render(false)
            return false
        }
        return true
    }

    fun isBusyStage(): Boolean = stage == 3 || stage == 5 || stage == 6
    fun isBusy(): Boolean = isBusyStage()
    /** Leaves the busy stage, or shows it (with any earlier error cleared). */
    fun setBusy(busy: Boolean) {
        // setBusy(false) moves a busy stage to draft stage 4 without redrawing. setBusy(true)
        // changes no stage; it only clears the error and redraws.
        if (!busy && isBusyStage()) stage = 4
        if (busy) {
            errorText = ""
            render(true)
        }
    }
    fun hasAccount(): Boolean = ownerSession != null
    fun canRefine(): Boolean = draftPlan != null && !isBusyStage()
    fun hasPendingRequest(): Boolean = isBusyStage()
    fun isEvidenceReady(): Boolean = !evidenceLoading
    fun isFormComplete(): Boolean = goal.isNotEmpty()

    /** The dates the draft covers, e.g. "2024-06-03 至 2024-06-16". */
    fun weekRangeLabel(): String {
        val plan = draftPlan ?: return ""
        return plan.date.toString() + localize(" 至 ") + plan.date.plusWeeks(weekCountOf(plan).toLong()).minusDays(1L)
    }

    /**
     * A draft whose weeks cannot be expanded counts as one week, so its label ends six days after
     * its date.
     */
    private fun weekCountOf(plan: PlanReply): Int = try {
        TrainingPlanUtils.expandWeeklyPlans(plan).size
    } catch (e: Exception) {
        1
    }

    // ---- the four questions ----

    /** Copies what is typed on screen into the fields. */
    fun syncInputsToFields() {
        // Each input is read only when it was drawn in the last render pass.
        raceNameInput?.let { raceName = it.text.toString() }
        raceDistanceInput?.let { raceDistance = it.text.toString() }
        raceDateInput?.let { raceDate = it.text.toString() }
        refineInput?.let { refineText = it.text.toString() }
        sessionsPerWeek = daysPerWeek
        goalType = goal
    }

    fun collectInputs() = syncInputsToFields()

    fun validateCurrentStep(): Boolean {
        // Both checks run whatever the current step is.
        if (daysPerWeek !in 2..6) {
            showValidationError("每周训练次数请选择 2–6 次")
            return false
        }
        if (sessionMinutes !in intArrayOf(30, 45, 60, 90)) {
            showValidationError("请选择每次训练时长")
            return false
        }
        return true
    }

    fun validateBasics(): Boolean = goal.isNotEmpty() && validateCurrentStep()

    fun showValidationError(message: String) {
        errorText = localize(message)
        render(true)
    }

    fun showError(message: String) {
        errorText = localize(message)
        render(true)
    }

    fun showMessage(message: String) = showError(message)

    /** The answers as the plan service takes them; an unreadable race date or distance throws. */
    fun buildAnswers(): JSONObject {
        val answers = JSONObject()
            .put("goal", goal)
            .put("days_per_week", daysPerWeek)
            .put("session_minutes", sessionMinutes)
            .put("off_days", JSONArray(TrainingPlanUtils.WEEKDAY_CODES.filter { it in offDays }))
            .put("injuries", JSONArray(injuries.toList()))
            .put("intensity", intensity)
            .put("terrain", terrain)
        if (goal == "race") {
            answers.put("race", JSONObject()
                .put("title", raceName.trim())
                .put("date", LocalDate.parse(raceDate.trim()).toString())
                .put("distance_km", raceDistance.trim().toDouble()))
        }
        return answers
    }

    /**
     * Restores the starting defaults; offDays.clear also empties restDays, since both are one set.
     * Step, stage, status and the draft are left alone, so callers set those themselves.
     */
    fun resetFormFields() {
        goal = ""
        goalType = ""
        raceName = ""
        raceDistance = ""
        raceDate = ""
        daysPerWeek = 3
        sessionsPerWeek = 3
        sessionMinutes = 45
        weekCount = 1
        terrain = "flat"
        intensity = "standard"
        offDays.clear()
        injuries.clear()
        selectedOptions.clear()
        errorText = ""
    }

    /**
     * A new goal while a draft is kept (CoachPlanDialogClickListener): replace deletes the draft and
     * its answers on the service, then the questions start again; otherwise the draft stays until
     * the new one is generated.
     */
    fun applyPlan(planKey: String, replace: Boolean) {
        // The replace path hands over to deleteDraft with restart true and return stage 4. The
        // picked planKey is not stored on this path.
        if (replace && draftPlan != null) {
            deleteReturnStage = 4
            deleteDraft(draftPlan!!.planId, true)
            return
        }
        goal = planKey
        goalType = planKey
        // The goal answers question 0, so the questions resume at question 1.
        step = 1
        stage = 2
        render(false)
    }

    /** Sends the last generation request again. */
    fun retryGeneration() {
        if (isBusyStage() || !checkSessionValid()) return
        // Returns to the last question, then hands the current requestSeq to DispatchTask kind 21
        // once paid access is confirmed.
        step = 3
        stage = 2
        RunShareHelper.requirePaidAccess(this, "ai_training", app.ble.DispatchTask(this, requestSeq, coachDomain, 21))
    }

    // ---- drafts ----

    private fun pointerKey(): String? {
        // Without an owner there is no key, so no pointer is read, saved or cleared.
        val owner = ownerSession ?: return null
        return WeeklyDraftHolder.buildDraftPointer(owner.id, coachDomain)
    }

    fun storedDraftPointer(): String? {
        val key = pointerKey() ?: return null
        // Mode 0 is Context.MODE_PRIVATE.
        val prefs = getSharedPreferences("coach_plan_draft_pointer", 0)
        val owner = ownerSession ?: return null
        // A per-sport pointer takes precedence over the older key.
        prefs.getString(key, null)?.let { return it }
        // A pointer from before drafts were kept per sport.
        legacyPointerId = prefs.getString("draft_" + owner.id, null)
        return legacyPointerId
    }

    fun saveDraftPointer() {
        val key = pointerKey() ?: return
        val plan = draftPlan ?: return
        // commit writes synchronously, so the pointer is on disk before the next step runs.
        getSharedPreferences("coach_plan_draft_pointer", 0).edit().putString(key, plan.planId).commit()
    }

    fun clearDraftPointer() {
        val key = pointerKey() ?: return
        getSharedPreferences("coach_plan_draft_pointer", 0).edit().remove(key).commit()
    }

    /** Reads a draft back; forceReset makes the user check it again before adopting. */
    fun loadDraft(draftId: String?, forceReset: Boolean) {
        // Starts a new generation shared by requestSeq, draftSeq and loadGeneration, so a reply to
        // any earlier request no longer matches.
        if (draftId == null || !checkSessionValid()) return
        val owner = ownerSession ?: return
        loadingDraftId = draftId
        stage = 1
        status = "正在读取训练草稿…"
        render(false)
        requestSeq += 1
        draftSeq = requestSeq
        loadGeneration = requestSeq
        // Passes the known version only when reloading the draft already shown; it is 0 for
        // another draft or when none is held.
        val version = draftPlan?.takeIf { it.planId == draftId }?.version ?: 0L
        val callback = CoachPlanCallback2(this, requestSeq, draftId, version, actionId, forceReset)
        CoachApiClient.getInstance(sessionStore!!).getWithOwner(
            "/coach/plan/drafts/$draftId?domain=$coachDomain", owner.userId, owner.token, callback)
    }

    fun loadSuggestedDraft() {
        val suggested = suggestedDraft ?: return
        loadDraft(suggested.draftId as String?, false)
    }

    /**
     * Sends a refinement of the current draft in the user's words once paid AI training is
     * confirmed; ResultTask kind 8 checks the text (1 to 300 characters) and posts it.
     */
    fun submitFeedback(text: String?) {
        // Does not advance the generation itself; it passes the current requestToken.
        if (isBusyStage() || !checkSessionValid()) return
        RunShareHelper.requirePaidAccess(this, "ai_training",
            app.ble.ResultTask(this, requestToken, common.Formats.languageTag(this) as Any?, text as Any?, 8))
    }

    /**
     * Adopts the draft. Without an adoption reply yet, the adoption is sent (paid AI training
     * only); with one, each adopted week is read back from the formal calendar.
     */
    fun adoptDraft() {
        // Without a draft there is nothing to adopt and nothing happens.
        val plan = draftPlan ?: return
        val response = adoptResponse
        if (response == null) {
            if (isBusyStage() || !checkSessionValid()) return
            RunShareHelper.requirePaidAccess(this, "ai_training",
                ResultDispatchRunnable(this, requestSeq, coachDomain, false, 0))
            return
        }
        stage = 6
        status = "已采用，正在读回正式训练日历…"
        render(false)
        // Starts at week 0 with an empty list under the current generation.
        adoptWeeks(plan, response, ArrayList<Entry>(), 0, requestSeq)
    }

    /** The adoption reply arrived: it is checked week by week against the formal calendar. */
    fun renderPreview() {
        adoptResponse = preview
        adoptDraft()
    }

    /**
     * Reads back week weekIndex of the adopted plan; once every week matches, the plan counts as
     * adopted.
     */
    fun adoptWeeks(reply: PlanReply, response: JSONObject, sessions: MutableList<Entry>, weekIndex: Int, token: Long) {
        // Stops silently if the generation has moved on or if the draft or adoption reply was
        // replaced. The two objects are compared by identity.
        if (token != requestSeq || reply !== draftPlan || response !== adoptResponse) return
        val weeks = try {
            TrainingPlanUtils.expandWeeklyPlans(reply)
        } catch (e: Exception) {
            failWith(5, "采用响应无法核对，请重试。")
            return
        }
        // Past the last index: with 3 weeks, indices 0, 1 and 2 are requested and index 3 lands
        // here. Clearing actionId means a later adoption gets a new id, and the stored pointer is
        // removed because the draft is now adopted.
        if (weekIndex >= weeks.size) {
            actionId = null
            stage = 10
            status = "训练周期已采用，已写入正式训练日历。"
            clearDraftPointer()
            render(false)
            return
        }
        val owner = ownerSession ?: return
        val week = weeks[weekIndex]
        // The entry is appended before the request, and the callback gets the same list and index.
        sessions.add(Entry(week.date, week.planId))
        val callback = ReportCallback(this, token, reply, response, weekIndex, sessions)
        CoachApiClient.getInstance(sessionStore!!).getWithOwner(
            "/coach/plan/weeks/" + week.date + "?domain=" + coachDomain, owner.userId, owner.token, callback)
    }

    /** Asks before deleting the draft and its conversation on the service. */
    fun confirmDeleteDraft(restart: Boolean) {
        val plan = draftPlan ?: return
        if (isBusyStage()) return
        pendingDeleteId = plan.planId
        deleteThenRestart = restart
        // Remembers whether the draft was already adopted, which sets the page failWith(6) returns
        // to and the dialog's wording.
        deleteReturnStage = if (stage == 10) 10 else 4
        androidx.appcompat.app.AlertDialog.Builder(this)
            .setTitle(localize("删除这份草稿？"))
            .setMessage(localize(if (stage == 10) "只删除问答和草稿；已采用的正式训练计划保留。" else "服务端草稿和问答都会删除。"))
            .setNegativeButton(localize("取消"), null)
            .setPositiveButton(localize("删除")) { _, _ -> deleteDraft(pendingDeleteId, deleteThenRestart) }
            .show()
    }

    /**
     * Starts a new generation, so a draft load still in flight is ignored when its reply arrives.
     */
    fun deleteDraft(draftId: String?, restart: Boolean) {
        if (draftId == null || !checkSessionValid()) return
        val owner = ownerSession ?: return
        requestSeq += 1
        draftSeq = requestSeq
        status = "正在删除草稿…"
        render(false)
        // Deleting a draft is a confirmed coach operation: the draft and its version confirm it.
        CoachApiClient.getInstance(sessionStore!!).sendAgentRequest(
            "DELETE", "/coach/plan/drafts/$draftId?domain=$coachDomain", JSONObject(), owner,
            "draft-delete:$draftId", draftPlan?.takeIf { it.planId == draftId }?.version ?: 0L,
            AsyncCallback(this, requestSeq, draftId, restart, 0))
    }

    /** Ends an operation with a message: 1 reading, 2 generating, 3 refining, 5 reading back an adoption, 6 deleting. */
    fun failWith(operation: Int, message: String) {
        status = localize(message)
        // Reading (1) and any unlisted operation share one fallback: draft stage 4 if a draft is
        // held, otherwise start stage 1. A failed generation returns to the last question.
        stage = when (operation) {
            1 -> if (draftPlan != null) 4 else 1
            2 -> { step = 3; 2 }
            6 -> deleteReturnStage
            else -> if (draftPlan != null) 4 else 1
        }
        // Without this, a phase still at 3 from generating would make render turn stage 2 back
        // into stage 3.
        phase = stage
        render(false)
    }

    // ---- drawing ----

    /** Rebuilds the screen for the current stage; keepScroll keeps the scroll position. */
    fun render(keepScroll: Boolean) {
        // Does nothing until onCreate has built the column.
        val column = content ?: return
        val scroll = scrollView
        // The scroll offset is read before the views are removed.
        val y = scroll?.scrollY ?: 0
        // Results handed in by the callbacks under their own names join the builder's state here.
        // A draft newer than the one joined last time wins; a refined or deleted draftPlan stays.
        if (draft != null && draft !== joinedDraft) {
            draftPlan = draft
            stage = 4
        }
        draft = draftPlan
        joinedDraft = draft
        if (phase == 3 && stage == 2) stage = 3
        // Lifts requestSeq to draftSeq if a callback advanced only draftSeq, then keeps the two
        // equal.
        requestSeq = maxOf(requestSeq, draftSeq)
        draftSeq = requestSeq
        phase = stage
        column.removeAllViews()
        // Only the inputs rebuilt in this pass are read by syncInputsToFields afterwards.
        raceNameInput = null
        raceDistanceInput = null
        raceDateInput = null
        refineInput = null
        addText(localize("AI 训练周期"), 22f)
        if (status.isNotEmpty()) addText(status, 14f)
        if (offlineNote.isNotEmpty()) addText(localize(offlineNote), 13f)
        when (stage) {
            2 -> renderQuestions()
            3 -> addText(localize("正在生成训练周期草稿…"), 15f)
            4 -> renderDraft()
            5 -> { renderDraft(); addText(localize("教练正在按你的要求调整…"), 14f) }
            6 -> addText(localize("正在采用并读回正式训练日历…"), 15f)
            10 -> renderAdopted()
            else -> renderStart()
        }
        if (errorText.isNotEmpty()) addText(errorText, 14f)
        // Close is added on every page; as a CoachPlanActionTask it stays enabled even while busy.
        addButton(localize("关闭"), CoachPlanActionTask(this, 0))
        // The saved offset is restored in a posted task, after the new views are laid out.
        if (keepScroll && scroll != null) scroll.post(CoachPlanScrollTask(this, y, 0))
    }

    private fun renderStart() {
        addText(localize("回答四道题，教练会按你的记录生成 1–8 周的训练周期草稿；采用前你可以用文字调整。"), 14f)
        // The start button appears only for a signed-in owner, and the return button only when a
        // draft is held.
        if (ownerSession != null) addButton(localize("开始制定"), CoachPlanActionTask(this, 10))
        if (draftPlan != null) addButton(localize("返回草稿"), CoachPlanActionTask(this, 11))
    }

    private fun renderQuestions() {
        addText(localize("第 " + (step + 1) + " / 4 题"), 13f)
        when (step) {
            0 -> {
                addText(localize("你的训练目标是？"), 16f)
                for (i in PLAN_KEYS.indices) {
                    val key = PLAN_KEYS[i]
                    addButton(localize(goalLabels[i]) + if (goal == key) " ✓" else "",
                        if (draftPlan == null) CoachPlanTask(this, key, 1) else Runnable { confirmReplace(key) })
                }
            }
            1 -> {
                addText(localize("每周训练几次？"), 16f)
                // Each press builds a CoachPlanScrollTask carrying the chosen number and kind 1, 2
                // or 3, one kind per row.
                addChoiceRow((2..6).map { it.toString() }, daysPerWeek.toString()) { CoachPlanScrollTask(this, it.toInt(), 1) }
                addText(localize("每次训练多长时间（分钟）？"), 16f)
                addChoiceRow(listOf("30", "45", "60", "90"), sessionMinutes.toString()) { CoachPlanScrollTask(this, it.toInt(), 2) }
            }
            2 -> {
                addText(localize("哪些日子不能训练？"), 16f)
                for (i in TrainingPlanUtils.WEEKDAY_CODES.indices) {
                    val code = TrainingPlanUtils.WEEKDAY_CODES[i]
                    addButton(localize(TrainingPlanUtils.WEEKDAY_LABELS[i]) + if (code in offDays) " ✕" else "",
                        CoachPlanTask(this, code, 3))
                }
                addText(localize("计划几周？"), 16f)
                addChoiceRow((1..8).map { it.toString() }, weekCount.toString()) { CoachPlanScrollTask(this, it.toInt(), 3) }
            }
            else -> {
                if (goal == "race") {
                    addText(localize("比赛信息"), 16f)
                    raceNameInput = addInput(localize("比赛名称"), raceName)
                    raceDateInput = addInput(localize("比赛日期 (YYYY-MM-DD)"), raceDate)
                    raceDistanceInput = addInput(localize("目标距离 (km)"), raceDistance)
                }
                addText(localize("身体有哪些不适？"), 16f)
                for ((code, label) in listOf("knee" to "膝盖", "ankle" to "脚踝", "calf" to "小腿 / 跟腱", "shin" to "胫部")) {
                    addButton(localize(label) + if (code in injuries) " ✓" else "", CoachPlanTask(this, code, 4))
                }
                addText(localize("训练强度偏好"), 16f)
                for ((code, label) in listOf("conservative" to "保守", "standard" to "标准", "aggressive" to "偏积极")) {
                    addButton(localize(label) + if (code == intensity) " ✓" else "", CoachPlanTask(this, code, 5))
                }
            }
        }
        // Both navigation buttons are CoachPlanActionTask kinds 4 and 6, so they stay enabled
        // while busy.
        addButton(localize(if (step < 3) "下一步" else "生成训练周期"), CoachPlanActionTask(this, 4))
        addButton(localize("上一步"), CoachPlanActionTask(this, 6))
    }

    private fun renderDraft() {
        val plan = draftPlan ?: return
        addText(weekRangeLabel(), 15f)
        addText(TrainingPlanUtils.buildPlanComparison(plan), 14f)
        // If the weeks cannot be expanded, the draft itself is drawn as the only week.
        val weeks = try { TrainingPlanUtils.expandWeeklyPlans(plan) } catch (e: Exception) { listOf(plan) }
        for ((index, week) in weeks.withIndex()) {
            addText(localize("第 " + (index + 1) + " 周 · " + week.date), 15f)
            // The label index wraps every 7 entries, so entry 8 shows the label of entry 1. A null
            // entry is skipped but still uses up its index.
            for (i in 0 until week.week.length()) {
                val day = week.week.optJSONObject(i) ?: continue
                addText(localize(TrainingPlanUtils.WEEKDAY_LABELS[i % 7]) + "  " + day.optString("title") +
                    if (day.optInt("minutes") > 0) " · " + day.optInt("minutes") + localize(" 分钟") else "", 13f)
            }
        }
        for (i in 0 until messages.length()) {
            val entry = messages.optJSONObject(i) ?: continue
            addText((if (entry.optString("role") == "user") localize("我：") else localize("教练：")) + entry.optString("text"), 13f)
        }
        // The editing controls appear only at stage 4, so while refining (stage 5) the draft shows
        // without them.
        if (stage == 4) {
            refineInput = addInput(localize("想调整什么？"), refineText)
            addButton(localize("发送调整"), CoachClickListener(this, 0))
            addButton(localize("采用这段训练周期"), CoachPlanActionTask(this, 23))
            addButton(localize("删除草稿"), CoachPlanActionTask(this, 1))
            addButton(getString(R.string.coach_plan_new_goal), CoachPlanActionTask(this, 22))
        }
    }

    /** A goal picked while a draft is kept: the draft is deleted first, or kept until the new one comes. */
    private fun confirmReplace(planKey: String) {
        androidx.appcompat.app.AlertDialog.Builder(this)
            .setTitle(R.string.coach_plan_replace_title)
            .setMessage(R.string.coach_plan_replace_message)
            .setPositiveButton(R.string.coach_plan_replace_delete, CoachPlanDialogClickListener(this, planKey, true))
            .setNeutralButton(R.string.coach_plan_replace_keep, CoachPlanDialogClickListener(this, planKey, false))
            .setNegativeButton(localize("取消"), null)
            .show()
    }

    private fun renderAdopted() {
        val plan = draftPlan
        if (plan != null) {
            addText(weekRangeLabel(), 15f)
            // Both buttons open CoachWeekLauncher at the draft's date, with kinds 1 and 0.
            addButton(localize("查看本周课表"), CoachWeekLauncher(this, plan.date, 1))
            addButton(localize("安排具体训练时间"), CoachWeekLauncher(this, plan.date, 0))
        }
        addButton(localize("开始训练"), CoachClickListener(this, 2))
    }

    private fun addText(text: String, size: Float): TextView {
        val view = TextView(this)
        view.text = text
        view.textSize = size
        view.setPadding(0, dp(4), 0, dp(4))
        content?.addView(view)
        return view
    }

    private fun addButton(label: String, action: Any): Button {
        val button = Button(this)
        button.text = label
        // While busy, only CoachPlanActionTask buttons stay enabled.
        button.isEnabled = !isBusyStage() || action is CoachPlanActionTask
        // An OnClickListener is used as it is and a Runnable is wrapped; any other action leaves
        // the button with no listener.
        button.setOnClickListener(when (action) {
            is View.OnClickListener -> action
            is Runnable -> View.OnClickListener { action.run() }
            else -> null
        })
        content?.addView(button)
        return button
    }

    /**
     * The selected value is shown in brackets, and the buttons share the row width equally. These
     * buttons stay enabled in every stage.
     */
    private fun addChoiceRow(values: List<String>, selected: String, action: (String) -> Runnable) {
        val row = LinearLayout(this)
        row.orientation = LinearLayout.HORIZONTAL
        for (value in values) {
            val button = Button(this)
            button.text = if (value == selected) "[$value]" else value
            button.setOnClickListener { action(value).run() }
            row.addView(button, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        }
        content?.addView(row)
    }

    private fun addInput(hint: String, value: String): EditText {
        val input = EditText(this)
        input.hint = hint
        input.setText(value)
        content?.addView(input)
        return input
    }

    companion object {
        /**
         * Matches goalLabels index by index; race is the goal that turns on the race inputs.
         */
        @JvmField val PLAN_KEYS = arrayOf("keep", "fatloss", "endurance", "race")
        @JvmField val goalLabels = arrayOf("保持状态", "减脂塑形", "提升耐力", "备战比赛")

        /** One adopted week being read back: its Monday and its plan id. */
        class Entry(@JvmField val weekStart: LocalDate, @JvmField val planId: String)

        /** Runs task on the UI thread while the screen is alive and token is still its request generation. */
        @JvmStatic
        fun runIfCurrent(activity: CoachPlanBuilderActivity, token: Long, task: Runnable) {
            // The checks run on the UI thread when the task is executed, not when it is posted.
            activity.runOnUiThread {
                if (!activity.isFinishing && !activity.isDestroyed && !activity.released &&
                    (token == activity.requestSeq || token == activity.draftSeq)) {
                    task.run()
                }
            }
        }

        /** A service error in words the user can act on. */
        @JvmStatic
        fun errorMessageFor(activity: CoachPlanBuilderActivity, error: String?): String {
            val text = error ?: ""
            val message = when {
                // Checks run in order, so "HTTP 504 timeout" reads as a network failure rather
                // than an unavailable service.
                text.startsWith("network:") || text.contains("timeout") -> "网络连接失败，请检查网络后重试。"
                text.contains("authenticated owner changed") || text.startsWith("HTTP 401") -> "登录已失效，请重新登录。"
                text.startsWith("HTTP 402") || text.startsWith("HTTP 403") -> "AI 训练服务未开通或无权使用。"
                text.startsWith("HTTP 404") -> "草稿不存在或已删除。"
                text.startsWith("HTTP 409") -> "草稿在别处更新过，请重新读取。"
                text.startsWith("HTTP 429") -> "请求过于频繁，请稍后再试。"
                // Covers every status from 500 upward that begins with 5.
                text.startsWith("HTTP 5") -> "训练服务暂时不可用，请稍后重试。"
                else -> "请求未完成：$text"
            }
            return activity.localize(message)
        }

        @JvmStatic
        fun describeError(activity: CoachPlanBuilderActivity, error: String?): String = errorMessageFor(activity, error)

        /** Starts the questions again, deleting the current draft first when there is one. */
        @JvmStatic
        fun handleResetRequest(activity: CoachPlanBuilderActivity) {
            // Nothing happens while busy. With a draft held, the delete dialog runs with restart
            // true; otherwise the form is reset and the questions start from question 0.
            if (activity.isBusyStage()) return
            if (activity.draftPlan != null) {
                activity.confirmDeleteDraft(true)
                return
            }
            activity.resetFormFields()
            activity.step = 0
            activity.stage = 2
            activity.render(false)
        }
    }
}
