/*
 * Shows a terms-of-service screen with a banner and one CheckBox for each entry in the given
 * TermsOfService. The continue button stays hidden and disabled until every non-optional box is
 * checked. Pressing it sets RESULT_OK with the values of the checked boxes, then finishes the
 * activity. Each CheckBox carries its TosCheckbox in its tag, which updateContinueButton and
 * handleResults read back. For that reason loadCheckBoxes must run before either of them.
 */
package net.melvirix.android.jade.ui.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.app.ActivityOptionsCompat
import androidx.core.widget.TextViewCompat
import com.google.android.material.floatingactionbutton.FloatingActionButton
import java.io.Serializable
import net.melvirix.android.jade.R
import net.melvirix.android.jade.models.Resource
import net.melvirix.android.jade.models.TermsOfService
import net.melvirix.android.jade.models.TosCheckbox
import net.melvirix.android.jade.provider.DataProvider
import net.melvirix.android.jade.provider.ResourceLoader
import net.melvirix.android.jade.ui.Theme
import net.melvirix.android.jade.util.MarkdownUtils

class ExperienceTOSActivity : BaseActivity() {

    companion object {

        private val TAG = ExperienceTOSActivity::class.java.simpleName

        const val EXTRA_TOS = "text"
        const val EXTRA_BANNER = "banner"

        const val EXTRA_CHECKBOXES = "checkboxes"

        /**
         * Puts tos and banner under EXTRA_TOS and EXTRA_BANNER; onCreate reads them back with
         * getParcelableExtra.
         */
        @JvmStatic
        fun getLaunchIntent(context: Context?, tos: TermsOfService?, banner: Resource?): Intent {
            val intent = Intent(context, ExperienceTOSActivity::class.java)
            intent.putExtra(EXTRA_TOS, tos)
            intent.putExtra(EXTRA_BANNER, banner)
            return intent
        }

        /**
         * With animate true, the start goes through ActivityCompat with scene-transition options;
         * otherwise it is a plain startActivity.
         */
        fun launch(activity: Activity, animate: Boolean, tos: TermsOfService?, banner: Resource?) {
            val launchIntent = getLaunchIntent(activity, tos, banner)
            if (animate) {
                val options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity)
                ActivityCompat.startActivity(activity, launchIntent, options.toBundle())
            } else {
                activity.startActivity(launchIntent)
            }
        }
    }

    private var fabContinue: FloatingActionButton? = null

    private var ivBanner: ImageView? = null
    private var checkboxesContainer: LinearLayout? = null

    private var tos: TermsOfService? = null
    private var banner: Resource? = null

    /**
     * One listener is shared by all checkboxes, so any toggle re-evaluates the continue button.
     */
    private val checkboxListener = CompoundButton.OnCheckedChangeListener { _, _ -> updateContinueButton() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_experience_tos)

        val toolbar = this.findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        supportActionBar?.show()

        ivBanner = findViewById(R.id.banner)
        checkboxesContainer = findViewById(R.id.checkboxes_container)

        fabContinue = findViewById(R.id.fab_continue)


        findViewById<View>(R.id.btn_read_tos).setOnClickListener { showTOSDialog() }
        fabContinue?.setOnClickListener {
            if (handleResults()) {
                finish()
            }
        }

        // The extras must be read before loadCheckBoxes, which builds its views from tos.
        tos = intent.getParcelableExtra(EXTRA_TOS)
        banner = intent.getParcelableExtra(EXTRA_BANNER)

        ResourceLoader.loadPictureResource(this, banner, ivBanner, R.mipmap.ic_launcher)

        val currentExperience = DataProvider.getCurrentExperience()
        // The theme is set up again only when the current experience has a theme and either its
        // colors or its resources are not yet initialized. In that case both colors and assets are
        // reloaded.
        if (currentExperience?.theme != null && (!Theme.getInstance().colorsInitialized || !Theme.getInstance().resInitialized)) {
            Theme.getInstance().init(this)
            Theme.getInstance().loadColors(currentExperience.theme.colors)
            Theme.getInstance().loadRes(currentExperience.theme.assets)
        }

        // With no checkboxes, updateContinueButton sees zero children, so the button starts out
        // enabled and shown.
        loadCheckBoxes()
        updateContinueButton()
        applyTheme()
    }

    override fun applyTheme() {
        Theme.getInstance().apply(this)
        Theme.getInstance().apply(fabContinue)
    }


    private fun loadCheckBoxes() {
        checkboxesContainer?.removeAllViews()

        // isEmpty() != false is true both for an empty list and for a null tos or checkboxes, so
        // the container stays empty in those cases.
        if (tos?.checkboxes?.isEmpty() != false) return

        val th = Theme.getInstance()

        // Create LayoutParams - To be applied to each CheckBox
        val paramsCheckBox = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // The dimension is truncated to whole pixels and used for the margins on all four sides
        // and for the horizontal padding.
        val smallMargin = resources.getDimension(R.dimen.small_margin).toInt()
        paramsCheckBox.setMargins(smallMargin, smallMargin, smallMargin, smallMargin)

        // The same LayoutParams instance is given to every CheckBox. The tag keeps the TosCheckbox
        // so later passes can read its value and optional flag.
        tos?.checkboxes?.forEach {
            val checkbox = CheckBox(this)
            checkbox.tag = it
            checkbox.layoutParams = paramsCheckBox
            TextViewCompat.setTextAppearance(checkbox, android.R.style.TextAppearance_Medium)
            checkbox.text = it.label
            checkbox.setOnCheckedChangeListener(checkboxListener)
            checkbox.setPadding(smallMargin, 0, smallMargin, 0)
            th.apply(checkbox)
            checkboxesContainer?.addView(checkbox)
        }
    }

    private fun updateContinueButton() {
        // Check checkboxes states
        val childCount = checkboxesContainer?.childCount ?: 0
        var allMarked = true

        for (i in 0 until childCount) {
            // The cast holds because loadCheckBoxes adds only CheckBox views to this container.
            val checkbox = checkboxesContainer?.getChildAt(i) as CheckBox
            val (_, _, optional) = checkbox.tag as TosCheckbox

            // For example, a checked required box followed by an unchecked optional box keeps
            // allMarked true. One unchecked required box makes it false and stops the loop.
            if (!checkbox.isChecked && !optional) {
                allMarked = false
                break
            }
        }

        if (allMarked) {
            fabContinue?.isEnabled = true
            fabContinue?.show()
        } else {
            fabContinue?.isEnabled = false
            fabContinue?.hide()
        }
    }

    /**
     * Collects the first component of each checked box in container order. The first unchecked
     * required box ends the loop with false, and then no result is set and the activity stays
     * open.
     */
    private fun handleResults(): Boolean {
        val positiveCheckboxes = mutableListOf<String>()
        var allMarked = true

        val childCount = checkboxesContainer?.childCount ?: 0

        for (i in 0 until childCount) {
            val checkbox = checkboxesContainer?.getChildAt(i) as CheckBox
            val (value, _, optional) = checkbox.tag as TosCheckbox
            if (checkbox.isChecked) {
                positiveCheckboxes.add(value)
            } else if (!optional) {
                allMarked = false
                break
            }
        }

        if (allMarked) {
            val intent = Intent()
            // The cast makes putExtra store the list as a Serializable value; mutableListOf yields
            // an ArrayList.
            intent.putExtra(EXTRA_CHECKBOXES, positiveCheckboxes as Serializable)
            setResult(Activity.RESULT_OK, intent)
        }

        return allMarked
    }

    /**
     * The dialog only shows the markdown-rendered text; closing it or cancelling it does not
     * change any checkbox.
     */
    private fun showTOSDialog() {
        AlertDialog.Builder(this)
                .setTitle(R.string.tos_dialog_title)
                .setMessage(MarkdownUtils.parseMarkdownToSpan(tos?.text))
                .setNegativeButton(R.string.close, null)
                .setCancelable(true)
                .show()
    }

}
