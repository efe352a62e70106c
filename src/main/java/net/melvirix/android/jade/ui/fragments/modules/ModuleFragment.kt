/*
 * Shows one scenario module. It finds its module through DataProvider from saved state or from
 * arguments, creates sound and audio players once the view exists, and sets up an optional tool
 * button and the action bar title. Actions from the tool button or from the module's onNext logic
 * go to the front of a pending-action list kept by DataProvider. Entries of type "play_sound" are
 * played and removed here, and the host's Callbacks handles the rest. Players and queued handler
 * messages are cleared when the view is destroyed, on detach and before moving on, and callbacks
 * falls back to a no-op object while detached.
 */
package net.melvirix.android.jade.ui.fragments.modules

import android.content.Context
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.content.res.Configuration.ORIENTATION_LANDSCAPE
import android.content.res.Configuration.ORIENTATION_PORTRAIT
import android.media.AudioManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.util.Pair
import android.view.KeyEvent
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

import com.google.android.material.floatingactionbutton.FloatingActionButton

import java.util.LinkedList

import net.melvirix.android.jade.R
import net.melvirix.android.jade.anim.ClickMeAnimator
import net.melvirix.android.jade.media.AudioPlayer
import net.melvirix.android.jade.media.SoundPlayer
import net.melvirix.android.jade.models.Action
import net.melvirix.android.jade.models.Condition
import net.melvirix.android.jade.models.Logic
import net.melvirix.android.jade.models.modules.Module
import net.melvirix.android.jade.provider.DataProvider
import net.melvirix.android.jade.provider.ResourceLoader
import net.melvirix.android.jade.ui.Theme
import net.melvirix.android.jade.util.MarkdownUtils

open class ModuleFragment<E : Module> : Fragment()
{
    /**
     * The host activity provides this, but only when the attached Context itself implements it;
     * otherwise the no-op fallback is used, so callers never check for null.
     */
    interface Callbacks
    {
        fun getScore(): Pair<Int, Int>
        fun getTotalScore(): Pair<Int, Int>
        fun loadNextModule()
        fun handlePendingActions()
    }

    @JvmField var scenarioId: String? = null
    @JvmField var moduleId: String? = null
    /**
     * Set in onCreate and stays null when neither saved state nor arguments hold the module key.
     */
    @JvmField var module: E? = null
    /**
     * Handler() binds to the looper of the thread that builds the fragment; its queued messages
     * are dropped on view destruction, on detach and before the next module loads.
     */
    @JvmField protected var handler = Handler()
    /**
     * Starts as the no-op fallback; onAttach swaps it in and onDetach swaps it back.
     */
    @JvmField protected var callbacks: Callbacks = sCallbacks
    protected var fabTool: FloatingActionButton? = null
    protected var fabToolAnimator: ClickMeAnimator? = null
    @JvmField protected var soundPlayer: SoundPlayer? = null
    protected var audioPlayer: AudioPlayer? = null

    /**
     * Any orientation other than landscape, undefined included, stores false.
     */
    @JvmField protected var landscape: Boolean = false

    protected open fun applyTheme() {
        Theme.getInstance().apply(fabTool)
    }

    /**
     * The default locks the host to portrait; it runs last in onCreate, after module and landscape
     * are set, so an override can use both.
     */
    protected open fun setOrientation() {
        activity?.let { it.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Saved state is checked first, so after recreation it wins over the original arguments;
        // only the module key is tested, so the scenario id may come back null.
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_MODULE)) {
                scenarioId = savedInstanceState.getString(STATE_SCENARIO)
                moduleId = savedInstanceState.getString(STATE_MODULE)
                // E is erased at run time, so this cast only checks against Module, and a mismatch
                // with E shows up later where the value is used as E.
                module = DataProvider.getModule(scenarioId, moduleId) as E?
        } else {
            if (arguments != null && arguments!!.containsKey(STATE_MODULE)) {
                scenarioId = arguments?.getString(STATE_SCENARIO)
                moduleId = arguments?.getString(STATE_MODULE)
                module = DataProvider.getModule(scenarioId, moduleId) as E?
            }
        }

        // Volume keys then adjust the music stream, the same stream the SoundPlayer is built on.
        activity?.setVolumeControlStream(AudioManager.STREAM_MUSIC)
        if (resources.configuration.orientation == ORIENTATION_LANDSCAPE) {
            landscape = true
        } else {
            landscape =  false
        }

        setOrientation()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Without an activity no players are created, so every later play call does nothing
        // through the null-safe calls.
        if (this.activity == null) {
            return
        }

        // Both players get the application context rather than the activity.
        this.soundPlayer = SoundPlayer(this.activity!!.applicationContext, AudioManager.STREAM_MUSIC, 10)
        this.audioPlayer = AudioPlayer(this.activity!!.applicationContext)

        updateActionBar()

        fabTool = view.findViewById(R.id.fab_tool)
        // loadToolButton needs fabTool assigned first and returns at once if the layout has no
        // fab_tool.
        loadToolButton()

        // These three are preloaded; playSound loads any other id on first use.
        soundPlayer?.loadSound(R.raw.timer_tick)
        soundPlayer?.loadSound(R.raw.buzzer)
        soundPlayer?.loadSound(R.raw.score_ring)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (newConfig.orientation == ORIENTATION_LANDSCAPE) {
            landscape = true
        } else {
            landscape =  false
        }
        // Title visibility depends on orientation, so the bar is checked again; setActionBarTitle
        // reads the current resources configuration, not newConfig.
        updateActionBar()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(STATE_SCENARIO, scenarioId)
        outState.putString(STATE_MODULE, moduleId)
    }

    override fun onAttach(ctx: Context) {
        super.onAttach(ctx)
        callbacks = if (ctx is Callbacks) ctx else sCallbacks
    }

    override fun onDetach() {
        releaseSoundPlayer()
        releaseAudioPlayer()
        callbacks = sCallbacks
        // After detach, a late callback reaches only the no-op object and no queued message runs.
        handler.removeCallbacksAndMessages(null)
        super.onDetach()
    }

    /**
     * The players are released here and rebuilt by the next onViewCreated if the view is created
     * again.
     */
    override fun onDestroyView() {
        releaseSoundPlayer()
        releaseAudioPlayer()
        fabToolAnimator?.release()
        handler.removeCallbacksAndMessages(null)
        super.onDestroyView()
        System.gc()
    }

    protected open fun updateActionBar() {
        this.setActionBarTitle(this.module?.title)
    }

    /**
     * The bar is shown, with the title parsed from markdown, only in portrait with a non-empty
     * title. For example, "Quiz" in landscape hides the bar, and so does an empty title in
     * portrait. Any exception is logged, not thrown.
     */
    protected fun setActionBarTitle(title: String?) {
        val activity = activity as AppCompatActivity?
        val orientation = resources.configuration.orientation
        try {
            if (orientation == ORIENTATION_PORTRAIT && title != null && title.isNotEmpty()) {
                activity?.supportActionBar?.title = MarkdownUtils.parseMarkdownToSpan(title)
                activity?.supportActionBar?.show()
            } else {
                activity?.supportActionBar?.hide()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error while handling toolbar", e)
        }
    }

    /**
     * Icon loading starts whenever an icon is set, even if the button is later hidden for lack of
     * an action. The bitmap is applied only if one arrives, and an error is just logged.
     */
    private fun loadToolButton() {
        val toolButton = this.fabTool ?: return

        if (this.module?.toolButton?.icon != null) {
            val resource = ResourceLoader.getBestAvailableResource(this.activity,
                DataProvider.getResource(this.module?.toolButton!!.icon!!))

            this.activity?.let {
                ResourceLoader.loadBitmap(it, resource)
                    .setCallback { e, bitmap ->
                        if (e != null) {
                            Log.e(TAG, "Error loading tool button icon $resource", e)
                        }
                        if (bitmap != null) {
                            toolButton.setImageBitmap(bitmap)
                        }
                    }
            }
        }

        // Without an action the method returns before any listener, animator or extra UI is set
        // up.
        val action = this.module?.toolButton?.action
        if (action == null) {
            toolButton.hide()
            return
        }

        toolButton.setOnClickListener {onToolButtonClick()}
        fabToolAnimator = ClickMeAnimator(toolButton)
        fabToolAnimator?.start()
        toolButton.show()

        // The extra_ui view is made visible only when the root view exists and contains it.
        this.view?.let {
            rootView -> rootView.findViewById<View>(R.id.extra_ui)?.visibility = View.VISIBLE
        }
    }

    /**
     * The animator is released on the first click, then the single action goes through the same
     * queue as onNext actions.
     */
    private fun onToolButtonClick() {
        fabToolAnimator?.release()
        this.module?.toolButton?.action?.let {
            this.handleActions(arrayListOf(it))
        }
    }

    /**
     * Returns without playing when there is no activity or no available resource variant for the
     * id.
     */
    protected fun playAudio(resId: String, loop: Boolean) {
        if (this.activity == null) {
            return
        }

        val resource = DataProvider.getResource(resId)
        val bestResource = ResourceLoader.getBestAvailableResource(this.activity, resource)

        if (bestResource != null) {
            // The file is fetched asynchronously, and playback starts only if a file is delivered
            // while the view still exists.
            ResourceLoader
                .downloadFile(this.activity!!, bestResource)
                .setCallback { e, file ->
                    run {
                        if (e != null) {
                            Log.e(TAG, "Error loading sound", e)
                        }

                        if (file != null && view != null) {
                            try {
                                audioPlayer?.playTrack(Uri.fromFile(file), loop)
                            } catch (e: Exception) {
                                Log.e(TAG, "Error playing sound", e)
                            }
                        }
                    }
                }
        }
    }

    /**
     * A bundled raw resource is played directly; when audioPlayer is null the call does nothing.
     */
    protected fun playAudio(resId: Int, loop: Boolean) {
        try {
            audioPlayer?.playTrack(resId, loop)
        } catch (e: Exception) {
            Log.e(TAG, "Error playing sound", e)
        }
    }

    @JvmOverloads
    protected fun playSound(resId: Int, volume: Float = 1f) {
        try {
            if (soundPlayer?.isSoundLoaded(resId) != true) {
                soundPlayer?.loadSound(resId)
            }

            soundPlayer?.play(resId, volume)
        } catch (e: Exception) {
            Log.e(TAG, "Error playing sound", e)
        }
    }

    /**
     * Module music loops; a null or empty music id plays nothing.
     */
    protected fun playMusic() {
        val music = module?.music
        if (music != null && music.isNotEmpty()) {
            playAudio(music, true)
        }
    }

    /**
     * The field is nulled, so later playSound calls do nothing and a second release is harmless.
     */
    protected fun releaseSoundPlayer() {
        if (soundPlayer != null) {
            try {
                soundPlayer!!.release()
            } catch (e: Exception) {
                Log.e(TAG, "Error releasing sound player", e)
            }
            soundPlayer = null
        }
    }

    /**
     * Unlike releaseSoundPlayer, this keeps the instance, so later playAudio calls still reach it.
     */
    protected fun releaseAudioPlayer() {
        if (audioPlayer != null) {
            try {
                audioPlayer!!.stopAll()
            } catch (e: Exception) {
                Log.e(TAG, "Error releasing audio player", e)
            }
        }
    }

    /**
     * Both branches first clear queued messages and stop the players. If onNext has entries but
     * none matches, neither actions nor callbacks.loadNextModule run.
     */
    fun loadNextModule() {
        val nextLogic = module?.onNext
        if (nextLogic != null && nextLogic.size > 0) {
            handler.removeCallbacksAndMessages(null)
            releaseSoundPlayer()
            releaseAudioPlayer()
            handleNextLogic(nextLogic)
        } else {
            handler.removeCallbacksAndMessages(null)
            releaseSoundPlayer()
            releaseAudioPlayer()
            callbacks.loadNextModule()
        }
    }

    /**
     * New actions go before older queued ones. For example, a queue [X] plus actions [sound S, Y]
     * becomes [S, Y, X]; S starts playing and is removed, leaving [Y, X] for the host. The
     * iterator removal needs a mutable list.
     */
    protected open fun handleActions(actions: ArrayList<Action?>) {
        var pendingActions = DataProvider.getPendingActions()
        if (pendingActions == null) {
            pendingActions = LinkedList()
        }

        pendingActions.addAll(0, actions)
        DataProvider.setPendingActions(pendingActions)

        val iter = pendingActions.iterator()
        while (iter.hasNext()) {
            val action = iter.next()

            if (action == null) {
                iter.remove()
                continue
            }

            // A play_sound entry is removed even when its sound id is empty.
            if ("play_sound" == action.type) {
                if (action.sound.isNotEmpty()) {
                    this.playAudio(action.sound, false)
                }
                iter.remove()
                continue
            }
        }

        DataProvider.setPendingActions(pendingActions)

        callbacks.handlePendingActions()
    }

    /**
     * The first Logic that matches wins. A Logic without conditions always matches, and otherwise
     * every condition must pass. For example, with [A: score 0..4, B: no conditions] and score 7,
     * A fails and B's actions run.
     */
    protected open fun handleNextLogic(logics: List<Logic> = emptyList()) {
        val iter = logics.iterator()

        while (iter.hasNext()) {
            val logic = iter.next()

            if (logic.conditions.isEmpty()) {
                // Add logic actions to pending actions
                this.handleActions(ArrayList(logic.actions))
                return
            }

            var match = true
            val iterCond = logic.conditions.iterator()

            while (iterCond.hasNext()) {
                val condition = iterCond.next()
                if (!checkLogicCondition(condition)) {
                    match = false
                    break
                }
            }

            if (match) {
                // Add logic actions to pending actions
                this.handleActions(ArrayList(logic.actions))
                return
            }
        }
     }

    /**
     * A null condition or an empty variable passes. A missing range means 0..Integer.MAX_VALUE,
     * and an unknown variable leaves value null, so it fails. For example, score 7 and maxScore 9
     * give 700/9 = 77.7, cut to 77, which lies in 50..80. A maxScore of 0 gives 0 percent.
     */
    protected open fun checkLogicCondition(condition: Condition?): Boolean {
        if (condition == null) {
            return true
        }

        val variable = condition.variable
        if (variable == null || variable.isEmpty()) {
            return true
        }

        val min = if (condition.range != null) condition.range.min else 0
        val max = if (condition.range != null) condition.range.max else Integer.MAX_VALUE
        var value: Int? = null

        when(variable) {
            "module.score" -> {
                value = this.module?.score
            }

            "module.scorePercent" -> {
                val score = this.module?.score ?: 0
                val maxScore = this.module?.maxScore ?: 0
                value = if (maxScore <= 0) 0 else (score * 100f / maxScore).toInt()
            }
        }

        // Both bounds are inclusive. A null module gives a null score, so "module.score" then
        // fails.
        return value != null && min <= value  && max >= value
    }

    /**
     * A null module or a null canGoBack counts as false.
     */
    open fun canGoBack(): Boolean = this.module?.canGoBack == true

    /**
     * Returns true for the back key exactly when going back is not allowed; every other key gives
     * false.
     */
    open fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        return if (keyCode == KeyEvent.KEYCODE_BACK) !canGoBack() else false
    }

    /**
     * Same rule as onKeyDown, applied to long presses.
     */
    open fun onKeyLongPress(keyCode: Int, event: KeyEvent): Boolean {
        return if (keyCode == KeyEvent.KEYCODE_BACK) !canGoBack() else false
    }


    companion object {
        private val TAG: String = ModuleFragment::class.java.simpleName

        /**
         * The same keys are used in arguments and in saved state, so onCreate reads both with one
         * set of names.
         */
        const val STATE_SCENARIO = "scenario"
        const val STATE_MODULE = "module"

        // Fallback used while no host activity implements Callbacks
        private val sCallbacks: Callbacks = object : Callbacks {
            override fun getScore() = Pair(0, 0)
            override fun getTotalScore() = Pair(0,0)
            override fun loadNextModule() {}
            override fun handlePendingActions() {}
        }

        /**
         * Builds the base fragment typed to Module; onCreate reads these arguments when there is
         * no saved state.
         */
        fun newInstance(scenarioId: String, moduleId: String) = ModuleFragment<Module>().apply {
            arguments = Bundle().apply {
                putString(STATE_SCENARIO, scenarioId)
                putString(STATE_MODULE, moduleId)
            }
        }
    }
}
