package ru.raltebex.voice

import android.Manifest
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import kotlinx.coroutines.cancel
import ru.raltebex.voice.databinding.ActivityMainBinding

/** The start: the voice, shop and settings panes under one bottom navigation. */
class MainActivity : AppCompatActivity() {
    lateinit var binding: ActivityMainBinding
    lateinit var shop: ShopScreen
    lateinit var voice: VoicePane
    lateinit var safety: Safety
    private lateinit var settings: SettingsPane

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        safety = Safety(this, ::applyFonts)
        shop = ShopScreen(this, binding)
        voice = VoicePane(this, binding, safety)
        settings = SettingsPane(this, binding, safety)
        QuickCard(this, binding)
        binding.bottomNav.setOnItemSelectedListener { show(it.itemId); true }
        ShopWorker.schedule(this)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !ShopWorker.canNotify(this)) {
            registerForActivityResult(ActivityResultContracts.RequestPermission()) {}
                .launch(Manifest.permission.POST_NOTIFICATIONS)
        }
        applyFonts(binding.root)
        openLink(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        openLink(intent)
    }

    // The selected item comes back by itself after a restart; the panes follow it.
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        show(binding.bottomNav.selectedItemId)
    }

    override fun onResume() {
        super.onResume()
        shop.onResume()
    }

    override fun onDestroy() {
        // The shop's loads and checks end with the screen they draw on.
        shop.scope.cancel()
        super.onDestroy()
    }

    // raltebex://shop (the shop notifications' link) opens the shop pane.
    private fun openLink(intent: Intent?) {
        if (intent?.data?.scheme == "raltebex" && intent.data?.host == "shop") {
            binding.bottomNav.selectedItemId = R.id.navShop
        }
    }

    private fun show(item: Int) {
        binding.voiceScroll.visibility = if (item == R.id.navVoice) View.VISIBLE else View.GONE
        binding.shopPane.visibility = if (item == R.id.navShop) View.VISIBLE else View.GONE
        binding.settingsScroll.visibility = if (item == R.id.navSettings) View.VISIBLE else View.GONE
        if (item == R.id.navShop) shop.onShown()
        if (item == R.id.navSettings) settings.redraw()
    }

    /** Sets the chosen font on every TextView under [root]. */
    fun applyFonts(root: View) {
        SettingsPane.setFont(root, SettingsPane.typeface(this, Account.prefs(this).getString("font", null)), binding.fontRow)
    }
}
