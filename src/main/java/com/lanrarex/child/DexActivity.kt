/*
 * Shows the child's pet collection as a grid of species cards and a wall of photo cards, and lets
 * the child adopt a pet, pick a starter, set a companion, rename a pet, take a photo and request a
 * generated caption. onCreate wires the controls and calls loadState, which fetches today's state
 * and hands it to renderDex and renderPolaroids. Each successful action redraws from the "state"
 * object in its response, or calls loadState when that object is absent. Both renderers rebuild
 * their containers from the shared `state` field, and onConfigurationChanged reuses that field to
 * lay the grids out again. Every success sets hasChangedState and RESULT_OK so the calling screen
 * knows it should refresh.
 */
package com.lanrarex.child

import android.content.DialogInterface
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.dialog.MaterialAlertDialogBuilder

import com.lanrarex.child.databinding.ActivityDexBinding

import org.json.JSONObject

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class DexActivity : AppCompatActivity() {
  /**
   * Inflated in onCreate; every render and handler reads views through it, so nothing may run
   * before onCreate sets it.
   */
  internal lateinit var binding: ActivityDexBinding
  private lateinit var api: ApiClient
  internal lateinit var sound: NativeSoundEngine

  /**
   * Last parsed state, or null until the first successful load; onConfigurationChanged only
   * redraws when it is non-null.
   */
  internal var state: ChildState? = null
  /**
   * Set by every successful mutation. The success handlers also call setResult themselves, so this
   * flag only matters for the back button.
   */
  var hasChangedState = false

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    binding = ActivityDexBinding.inflate(layoutInflater)
    setContentView(binding.root)
    api = ApiClient(this)
    sound = NativeSoundEngine(this)

    // Leaves the result untouched when nothing changed during this visit.
    binding.btnDexBack.setOnClickListener(DexClickListener(this, 0))

    binding.dexSwipeRefresh.setColorSchemeColors(-13669553, -1535686)
    // The pull-to-refresh spinner is already showing here, so loadState skips the central loading
    // view.
    binding.dexSwipeRefresh.setOnRefreshListener(ChallengeCallback(4, this))

    // The mystery egg sends no species id, so the adopt request carries only mystery=true and the
    // date.
    binding.btnMysteryEgg.setOnClickListener(DexClickListener(this, 1))
    binding.btnSnap.setOnClickListener(DexClickListener(this, 2))

    // Chips and widths are set up synchronously; the grids appear only once loadState's response
    // arrives.
    populateMoodChips()
    applyResponsiveLayout()
    loadState()
  }

  /**
   * Today's device-local date as yyyy-MM-dd. Locale.US keeps the digits ASCII whatever the device
   * language, and the value goes with the state, adopt, starter and photo requests.
   */
  private fun todayStr(): String = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

  internal fun loadState() {
    // Showing the central loader only when not pull-refreshing avoids two spinners at once.
    if (!binding.dexSwipeRefresh.isRefreshing) binding.dexLoading.visibility = View.VISIBLE
    api.request("GET", "/api/child/state?date=${todayStr()}") { res ->
      binding.dexLoading.visibility = View.GONE
      binding.dexSwipeRefresh.isRefreshing = false
      // On failure the old state and views stay as they were, and the server's error text is
      // preferred over the fallback message.
      if (res.ok && res.json != null) {
        val parsed = GrowthMeta.parseChildState(res.json)
        state = parsed
        renderDex(parsed)
        renderPolaroids(parsed)
      } else {
        Toast.makeText(this, res.error ?: "加载图鉴失败", Toast.LENGTH_SHORT).show()
      }
    }
  }

  /**
   * Builds the progress header, then one card per catalog species in rows of gridCols, matching
   * each species against the owned pets, the owned map and the companion id to pick its colours,
   * text and button.
   */
  internal fun renderDex(state: ChildState) {
    val child = state.child
    // Growth points above 200 count as surplus, e.g. xp 260 gives 60, while xp 180 is clamped to
    // 0. The header and the exchange button both read this value.
    val extraXp = (child.xp - 200).coerceAtLeast(0)
    binding.tvCouponTitle.text = (if (child.xp < 200) {
      "成长值：${child.xp}/200（满 200 点后，富余每 25 点可领养新宠物蛋）"
    } else {
      "已达成年守护阶段！富余成长值：$extraXp 点（每 25 点可直兑 1 只）"
    }) + if (child.coupons > 0) " · 领养蛋 ${child.coupons} 枚" else ""

    // The container is cleared first, so repeated calls on refresh or rotation never duplicate
    // cards.
    binding.dexContainer.removeAllViews()
    // The photo wall makes the same call, so both grids use the same column count at any screen
    // size.
    val gridCols = ResponsiveUi.gridColumns(this, 2, 3, 4)

    // With no pets yet, a hint banner goes above the grid. The full catalog still follows so every
    // species can be previewed.
    if (state.pets.isEmpty()) {
      binding.dexContainer.addView(TextView(this).apply {
        text = "🥚 你还没有领养第一位初始宠物！先回小屋挑选或随机抽取一枚初始宠物蛋吧，也可以下面预览全部图鉴。"
        textSize = 13.5f
        setTextColor(-6661357)
        background = GradientDrawable().apply { cornerRadius = dp(14).toFloat(); setColor(-1812); setStroke(dp(1), -1535686) }
        setPadding(dp(12), dp(12), dp(12), dp(12))
        layoutParams = LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(12) }
      })
    }

    // 图鉴网格：每物种一张卡片
    binding.dexContainer.addView(TextView(this).apply {
      text = "✨ 宠物图鉴（已收集 ${state.pets.size} / ${state.catalog.size} 只）"
      textSize = 15.5f
      setTypeface(null, Typeface.BOLD)
      setTextColor(-13949408)
      setPadding(0, dp(2), 0, dp(8))
    })

    // For example, 7 species with 3 columns give rows of 3, 3 and 1.
    val rows = state.catalog.chunked(gridCols)
    for (rowItems in rows) {
      val row = LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL
        layoutParams = LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(10) }
      }
      // The loop always runs gridCols times, so a short last row is padded with spacers. With 7
      // species and 3 columns the last row holds 1 card and 2 spacers, and that card keeps the
      // same width as the cards above.
      for (col in 0 until gridCols) {
        val sp = rowItems.getOrNull(col)
        if (sp == null) {
          // The spacer copies a card's weight and start margin so the remaining cards keep their
          // width and position.
          row.addView(View(this).apply { layoutParams = LinearLayout.LayoutParams(0, 1, 1f).apply { if(col>0) marginStart=dp(10) } })
          continue
        }

        // Only the first pet of this species is shown. A species listed only in state.owned counts
        // as owned without a pet record and falls through to the single-button branch below.
        val ownedPet = state.pets.find { it.speciesId == sp.id }
        val isOwned = ownedPet != null || state.owned.containsKey(sp.id)
        // Either source marks the card as the companion: the pet's own flag or the child's
        // activeCompanion species id.
        val isCompanion = ownedPet?.isActive == true || child.activeCompanion == sp.id

        val card = LinearLayout(this).apply {
          orientation = LinearLayout.VERTICAL
          gravity = Gravity.CENTER_HORIZONTAL
          setPadding(dp(10), dp(12), dp(10), dp(12))
          // Zero width with weight 1 splits the row equally. Only columns after the first get a
          // start margin, so the outer edges stay flush.
          layoutParams = LinearLayout.LayoutParams(0, -2, 1f).apply { if(col>0) marginStart=dp(10) }
          background = GradientDrawable().apply {
            cornerRadius = dp(16).toFloat()
            // Fill and stroke follow a fixed priority: companion first, then owned, then not
            // owned. The companion also gets a 2dp border instead of 1dp.
            setColor(if (isCompanion) -853259 else if (isOwned) -328197 else -1)
            setStroke(dp(if(isCompanion) 2 else 1), if (isCompanion) -13669553 else if (isOwned) -4270393 else -1383725)
          }
        }

        // 宠物大图
        val thumb = SpeciesThumbView(this).apply {
          // The second argument is true for species the child does not own yet.
          setSpecies(sp, !isOwned)
          layoutParams = LinearLayout.LayoutParams(dp(106), dp(92))
        }
        card.addView(thumb)

        // 名字
        card.addView(TextView(this).apply {
          // Owned pets show their own name, or the species name when that name is blank. Unowned
          // species show a mystery placeholder, and map-only owned species show the species name.
          text = if (ownedPet != null) { if(ownedPet.petName.isBlank()) sp.name else ownedPet.petName } else if (!isOwned) "？？？" else sp.name
          textSize = 14.5f
          setTypeface(null, Typeface.BOLD)
          setTextColor(-13949408)
          setPadding(0, dp(4), 0, 0)
        })

        // 描述信息
        card.addView(TextView(this).apply {
          val rankLabel = if (ownedPet != null) {
            // The level is clamped into LEVELS' index range so a server value outside it cannot
            // throw. For example, 99 maps to the last entry and -1 to the first.
            val lv = GrowthMeta.LEVELS[ownedPet.level.coerceIn(0, GrowthMeta.LEVELS.lastIndex)]
            "${lv.name}(${ownedPet.xp}XP)"
          } else ""
          // Only "sick" and "weak" add a badge. `let` runs even when there is no pet, and a null
          // health value simply matches neither case and gives "".
          val healthStr = ownedPet?.petHealth.let { if(it=="sick") " · 🤒" else if(it=="weak") " · 💧" else "" }
          // Three texts: pet name, rank and health for a pet record; "owned" plus the owned-map
          // value for map-only species; otherwise the species hint.
          text = if (ownedPet != null) "${sp.name} · $rankLabel$healthStr" else if (isOwned) {
            "已拥有 · ${state.owned[sp.id]}"
          } else {
            // An empty hint falls back to the "waiting to hatch" text.
            sp.hint.ifEmpty { "等待孵化" }
          }
          textSize = 11.5f
          setTextColor(if (isOwned) -13669553 else -7700882)
        })

        // 底部按钮
        if (isOwned && ownedPet != null) {
          // 已拥有：陪伴按钮 + 改名按钮
          val btnRow = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutParams = LinearLayout.LayoutParams(-1, dp(36)).apply { topMargin = dp(8) }
          }
          val btnMain = Button(this).apply {
            textSize = 11.5f
            setPadding(dp(4), 0, dp(4), 0)
            layoutParams = LinearLayout.LayoutParams(0, -1, 1f)
            // The current companion's button is disabled, so a companion request is never sent for
            // it.
            if (isCompanion) {
              text = "✨ 陪伴中"
              isEnabled = false
              setBackgroundColor(-1838360)
              setTextColor(-13669553)
            } else {
              text = "陪伴我"
              setBackgroundColor(-13669553)
              setTextColor(Color.WHITE)
              setOnClickListener(PaneClickListener(this@DexActivity, sp, ownedPet, 2))
            }
          }
          val btnRename = Button(this).apply {
            text = "✏️ 改名"
            textSize = 11.5f
            setPadding(dp(6), 0, dp(6), 0)
            setBackgroundColor(-593950)
            setTextColor(-10726585)
            layoutParams = LinearLayout.LayoutParams(-2, -1).apply { marginStart = dp(6) }
            // The child's name is passed so the dialog can show the default name the pet would
            // get.
            setOnClickListener(DispatchClickListener(this@DexActivity, ownedPet, sp, child, 1))
          }
          btnRow.addView(btnMain)
          btnRow.addView(btnRename)
          card.addView(btnRow)
        } else {
          // One full-width button covers map-only owned species and unowned species.
          card.addView(Button(this).apply {
            textSize = 12f
            layoutParams = LinearLayout.LayoutParams(-1, dp(38)).apply { topMargin = dp(8) }
            // A map-only species can still be the companion through child.activeCompanion, so this
            // case is checked here too.
            if (isCompanion) {
              text = "✨ 陪伴中"
              isEnabled = false
              setBackgroundColor(-1838360)
              setTextColor(-13669553)
            } else if (isOwned) {
              text = "设为陪伴伙伴"
              setBackgroundColor(-13669553)
              setTextColor(Color.WHITE)
              // No pet record exists here, so the companion is set by species id alone.
              setOnClickListener(SpeciesItemClickListener(this@DexActivity, sp, 0))
            } else {
              // For unowned species the choices run in order: no pets at all offers a starter;
              // otherwise a coupon adopts; otherwise 25 surplus points exchange; otherwise a
              // disabled hint. With no coupons, xp 240 (surplus 40) offers the exchange, xp 215
              // shows "10 more", and xp 150 shows the 200 threshold.
              if (state.pets.isEmpty()) {
                text = "🥚 选它当初始宠物"
                setBackgroundColor(-13669553)
                setTextColor(Color.WHITE)
                setOnClickListener(SpeciesItemClickListener(this@DexActivity, sp, 1))
              } else if (child.coupons > 0) {
                text = "🥚 用 1 枚蛋领养"
                setBackgroundColor(-1535686)
                setTextColor(Color.WHITE)
                // The coupon and surplus paths send the same request, which does not say which
                // resource to spend.
                setOnClickListener(SpeciesItemClickListener(this@DexActivity, sp, 2))
              } else if (extraXp >= 25) {
                text = "✨ 25 富余成长值兑换"
                setBackgroundColor(-1535686)
                setTextColor(Color.WHITE)
                setOnClickListener(SpeciesItemClickListener(this@DexActivity, sp, 2))
              } else {
                if (child.xp < 200) {
                  text = "满 200 成长值可兑换"
                  isEnabled = false
                  setBackgroundColor(-1186086)
                  setTextColor(-7700882)
                } else {
                  text = "富余还差 ${25 - extraXp} 点"
                  isEnabled = false
                  setBackgroundColor(-1186086)
                  setTextColor(-7700882)
                }
              }
            }
          })
        }

        row.addView(card)
      }
      binding.dexContainer.addView(row)
    }
  }

  /**
   * Shows the photo count and the current avatar, then rebuilds the photo wall in the same
   * row-and-spacer layout as the species grid.
   */
  internal fun renderPolaroids(state: ChildState) {
    val child = state.child
    binding.tvWallCount.text = "${state.polaroids.size} 张合影"

    // 当前头像
    binding.avatarPickRow.removeAllViews()
    // The avatar row is rebuilt every call. New photos use this avatar, and tapping it opens the
    // full-size preview.
    binding.avatarPickRow.addView(SpeciesThumbView(this).apply {
      loadAvatar(api, child.avatarIdx, child.avatarUrl)
      layoutParams = LinearLayout.LayoutParams(dp(42), dp(42))
      setOnClickListener(MultiClickListener(this@DexActivity, 9, child))
    })
    binding.avatarPickRow.addView(TextView(this).apply {
      text = "拍立得将使用当前头像（如需更换请回小屋点左上角头像）"
      textSize = 12f
      setTextColor(-8555933)
      setPadding(dp(10), 0, 0, 0)
      layoutParams = LinearLayout.LayoutParams(0, -2, 1f)
    })

    binding.wallContainer.removeAllViews()
    // With no photos, a placeholder is shown and the method returns before building any grid.
    if (state.polaroids.isEmpty()) {
      binding.wallContainer.addView(TextView(this).apply {
        text = "还没有合影，快拍下第一张拍立得留念吧！"
        setTextColor(-7700882)
        gravity = Gravity.CENTER
        setPadding(dp(8), dp(14), dp(8), dp(14))
      })
      return
    }

    val gridCols = ResponsiveUi.gridColumns(this, 2, 3, 4)
    // Rows are chunked and padded exactly as in renderDex, so photo cards line up with the species
    // cards.
    val rows = state.polaroids.chunked(gridCols)
    for (rowItems in rows) {
      val row = LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL
        layoutParams = LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(10) }
      }
      for (col in 0 until gridCols) {
        val p = rowItems.getOrNull(col)
        if (p == null) {
          row.addView(View(this).apply { layoutParams = LinearLayout.LayoutParams(0, 1, 1f).apply { if(col>0) marginStart=dp(10) } })
          continue
        }

        val card = LinearLayout(this).apply {
          orientation = LinearLayout.VERTICAL
          gravity = Gravity.CENTER_HORIZONTAL
          setPadding(dp(8), dp(8), dp(8), dp(10))
          layoutParams = LinearLayout.LayoutParams(0, -2, 1f).apply { if(col>0) marginStart=dp(10) }
          background = GradientDrawable().apply {
            cornerRadius = dp(10).toFloat()
            setColor(Color.WHITE)
            setStroke(dp(1), -1712949)
          }
        }

        val photoContainer = LinearLayout(this).apply {
          orientation = LinearLayout.HORIZONTAL
          gravity = Gravity.CENTER
          setPadding(dp(4), dp(8), dp(4), dp(6))
          background = GradientDrawable().apply { cornerRadius = dp(6).toFloat(); setColor(-265501) }
          layoutParams = LinearLayout.LayoutParams(-1, dp(88))
        }

        // 左侧照片
        photoContainer.addView(SpeciesThumbView(this).apply {
          loadAvatar(api, p.avatarIdx, p.avatarUrl)
          layoutParams = LinearLayout.LayoutParams(dp(56), dp(56))
        })
        // 右侧照片
        photoContainer.addView(SpeciesThumbView(this).apply {
          // The pet image is found by petRef in the catalog. When no species matches, setMainPet
          // is given only the stored level.
          val speciesSp = state.catalog.find { it.id == p.petRef }
          val lv = p.petLv
          if (speciesSp != null) setPetSnapshot(speciesSp, lv) else setMainPet(lv)
          layoutParams = LinearLayout.LayoutParams(dp(72), dp(68))
        })

        card.addView(photoContainer)
        // 下方标题描述（日期 + 宠物名）
        card.addView(TextView(this).apply {
          // The date stands alone when the photo has no pet name.
          text = if (p.petName.isNotEmpty()) "${p.photoDate} · ${p.petName}" else p.photoDate
          textSize = 11.5f
          setTextColor(-10726585)
          setPadding(0, dp(6), 0, 0)
        })
        if (p.note.isNotEmpty()) {
          card.addView(TextView(this).apply {
            text = p.note
            textSize = 11f
            setTextColor(-7700882)
          })
        }
        // AI 配文卡片
        if (p.aiCaption.isNotEmpty()) {
          // Captions are cut to two lines with an ellipsis here; the preview dialog shows the full
          // text.
          card.addView(TextView(this).apply {
            text = "✨ ${p.aiCaption}"
            textSize = 10.5f
            maxLines = 2
            ellipsize = TextUtils.TruncateAt.END
            setTextColor(-4693477)
            setPadding(0, dp(3), 0, 0)
          })
        }

        // 点击卡片：弹窗放大预览
        card.setOnClickListener(PaneClickListener(this@DexActivity, p, state, 3))

        row.addView(card)
      }
      binding.wallContainer.addView(row)
    }
  }

  /**
   * Builds an enlarged copy of one photo card in a dialog. Its caption box can be filled by a
   * generation request and read aloud; a new caption updates the dialog in place and reloads state
   * so the wall card behind it matches.
   */
  fun showPolaroidPreviewDialog(p: PolaroidItem, catalog: List<SpeciesItem>) {
    val container = LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      gravity = Gravity.CENTER_HORIZONTAL
      setPadding(dp(18), dp(16), dp(18), dp(12))
    }

    // 拍立得卡片
    val polaroidCard = LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      gravity = Gravity.CENTER_HORIZONTAL
      setPadding(dp(12), dp(12), dp(12), dp(14))
      background = GradientDrawable().apply { cornerRadius = dp(12).toFloat(); setColor(Color.WHITE); setStroke(dp(1), -1712949) }
      layoutParams = LinearLayout.LayoutParams(dp(276), -2)
    }

    // 区域一：双边头像对比宫格
    val photoRow = LinearLayout(this).apply {
      orientation = LinearLayout.HORIZONTAL
      gravity = Gravity.CENTER
      setPadding(dp(8), dp(14), dp(8), dp(12))
      background = GradientDrawable().apply { cornerRadius = dp(8).toFloat(); setColor(-265501) }
      layoutParams = LinearLayout.LayoutParams(-1, dp(196))
    }
    photoRow.addView(SpeciesThumbView(this).apply {
      loadAvatar(api, p.avatarIdx, p.avatarUrl)
      layoutParams = LinearLayout.LayoutParams(dp(108), dp(108))
      // The avatar stored with this photo is previewed, not the child's current one.
      setOnClickListener(MultiClickListener(this@DexActivity, 7, p))
    })
    photoRow.addView(SpeciesThumbView(this).apply {
      val mainPetSp = catalog.find { it.id == p.petRef }
      val lv = p.petLv
      if (mainPetSp != null) setPetSnapshot(mainPetSp, lv) else setMainPet(lv)
      layoutParams = LinearLayout.LayoutParams(dp(132), dp(124))
    })
    polaroidCard.addView(photoRow)

    // 区域二：日期及宠物名
    polaroidCard.addView(TextView(this).apply {
      text = if (p.petName.isNotEmpty()) "📅 ${p.photoDate} · 🐾 ${p.petName}" else "📅 ${p.photoDate}"
      textSize = 14f
      setTypeface(null, Typeface.BOLD)
      setTextColor(-10726585)
      setPadding(0, dp(10), 0, 0)
    })
    if (p.note.isNotEmpty()) {
      polaroidCard.addView(TextView(this).apply {
        text = p.note
        textSize = 13f
        setTextColor(-7700882)
        setPadding(0, dp(4), 0, 0)
      })
    }

    // 区域三：AI 成长思念配文栏
    val aiDiaryBox = LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      setPadding(dp(10), dp(8), dp(10), dp(8))
      background = GradientDrawable().apply { cornerRadius = dp(8).toFloat(); setColor(-1812); setStroke(dp(1), -926536) }
      layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(8) }
    }
    val tvDiaryText = TextView(this).apply {
      // This text is the single source for the speak button, which strips the diary prefix added
      // here and at the caption update.
      text = if (p.aiCaption.isNotEmpty()) "✨ 成长日记：${p.aiCaption}" else "✨ 点下方「AI 写配文」，为这张合影生成一句专属日记卡片语~"
      textSize = 12.5f
      setTextColor(if (p.aiCaption.isNotEmpty()) -8763371 else -7700882)
      setLineSpacing(3f, 1.15f)
    }
    aiDiaryBox.addView(tvDiaryText)
    polaroidCard.addView(aiDiaryBox)

    // 区域四：按键
    val btnRow = LinearLayout(this).apply {
      orientation = LinearLayout.HORIZONTAL
      gravity = Gravity.CENTER
      layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(10) }
    }
    val btnGenCap = Button(this).apply {
      text = if (p.aiCaption.isNotEmpty()) "✨ 换一句配文" else "✨ AI 写配文"
      textSize = 12f
      isAllCaps = false
      setTextColor(Color.WHITE)
      background = GradientDrawable().apply { cornerRadius = dp(8).toFloat(); setColor(-2061778) }
      layoutParams = LinearLayout.LayoutParams(0, dp(36), 1f)
    }
    val btnSpeak = Button(this).apply {
      text = "🔊 朗读"
      textSize = 12f
      isAllCaps = false
      setTextColor(-13669553)
      background = GradientDrawable().apply { cornerRadius = dp(8).toFloat(); setColor(-1510676) }
      layoutParams = LinearLayout.LayoutParams(dp(76), dp(36)).apply { marginStart = dp(8) }
    }
    
    btnSpeak.setOnClickListener(MultiClickListener(tvDiaryText, 8, this))

    btnGenCap.setOnClickListener(DispatchClickListener(btnGenCap, this, p, tvDiaryText))

    btnRow.addView(btnGenCap)
    btnRow.addView(btnSpeak)
    polaroidCard.addView(btnRow)
    container.addView(polaroidCard)

    // The close button has no listener, so it only dismisses the dialog.
    MaterialAlertDialogBuilder(this)
      .setTitle("📸 纪念墙合影放大预览")
      .setView(container)
      .setPositiveButton("关闭", null)
      .show()
  }

  /**
   * Prefills the pet's current name and shows the default name in the hint. On save it sends the
   * trimmed text and redraws from the returned state, or reloads when none is returned.
   */
  fun showRenamePetDialog(pet: ChildPet, sp: SpeciesItem?, childName: String) {
    // sp may be null; GrowthMeta derives the fallback name from the child's name and the species.
    val fallbackName = GrowthMeta.defaultPetDisplayName(childName, sp)
    val wrap = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(18), dp(10), dp(18), dp(4)) }
    val etName = EditText(this).apply {
      hint = "留空恢复默认：$fallbackName（最多 16 字）"
      setText(pet.petName)
      setPadding(dp(12), dp(10), dp(12), dp(10))
    }
    wrap.addView(etName)
    MaterialAlertDialogBuilder(this)
      .setTitle("给这只「${sp?.name ?: "小伙伴"}」起个名字")
      .setView(wrap)
      .setPositiveButton("保存", ChatDialogClickListener(etName, pet, this, 3))
      .setNegativeButton("取消", null).show()
  }

  /**
   * Chooses a content width cap by screen class: 1140 for desktop split, 760 for tablet, 1200
   * otherwise. The same cap goes to the top bar and the content section so both stay aligned.
   */
  private fun applyResponsiveLayout() {
    val m = ResponsiveUi.metrics(this)
    val contentMax = when {
      m.isDesktopSplit -> 1140
      m.isTablet -> 760
      else -> 1200
    }
    ResponsiveUi.applyCenteredMaxWidth(this, binding.dexTopBar, contentMax, 28)
    ResponsiveUi.applyCenteredMaxWidth(this, binding.dexSection, contentMax, 28)
  }

  /**
   * Widths are recomputed and both grids redrawn from the cached state, so the column count
   * follows the new screen size without a network call.
   */
  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    applyResponsiveLayout()
    state?.let { renderDex(it); renderPolaroids(it) }
  }

  private fun dp(value: Int): Int = ResponsiveUi.dp(this, value)

  /**
   * Adopts either a mystery egg or the given species. On success it redraws from the response,
   * then announces the new pet by speech and dialog; on failure it plays the error sound and shows
   * the server message.
   */
  fun performAdopt(speciesId: String?, mystery: Boolean) {
    // speciesId is added only when one is given, which is always the case for card buttons and
    // never for the egg button.
    val body = JSONObject().apply { put("mystery", mystery); put("date", todayStr()); if (speciesId != null) put("speciesId", speciesId) }
    api.request("POST", "/api/child/adopt", body) { res ->
      if (res.ok && res.json != null) {
        hasChangedState = true
        setResult(RESULT_OK)
        sound.playWin()
        // The name comes from adopted_pet.pet_name when it is not blank, else adopted.name
        // (defaulting when that key is absent), else the generic "new friend" text. For example, a
        // blank pet_name with adopted.name set uses adopted.name.
        val newPetName = res.json.optJSONObject("adopted_pet")?.optString("pet_name")?.takeIf { it.isNotBlank() } ?: res.json.optJSONObject("adopted")?.optString("name", "新伙伴") ?: "新伙伴"
        val parsed = res.json.optJSONObject("state")
        if (parsed != null) { val s = GrowthMeta.parseChildState(parsed); state = s; renderDex(s); renderPolaroids(s) }
        else loadState()
        sound.speak("恭喜你，领养了新伙伴$newPetName")
        MaterialAlertDialogBuilder(this).setTitle("🎉 新伙伴来啦！")
          .setMessage("欢迎「$newPetName」加入你的宠物大家庭，可以在「我的宠物」里为它单独改名或设为陪伴伙伴！")
          .setPositiveButton("太棒啦！", null).show()
      } else {
        sound.playError()
        Toast.makeText(this, res.error ?: "领养失败", Toast.LENGTH_SHORT).show()
      }
    }
  }

  /**
   * Works like performAdopt but posts to the starter endpoint, always with mystery=false and the
   * chosen species.
   */
  fun performChooseStarterFromDex(speciesId: String) {
    val body = JSONObject().apply { put("speciesId", speciesId); put("mystery", false); put("date", todayStr()) }
    api.request("POST", "/api/child/starter-pet", body) { res ->
      if (res.ok && res.json != null) {
        hasChangedState = true
        setResult(RESULT_OK)
        sound.playWin()
        val newPetName = res.json.optJSONObject("adopted_pet")?.optString("pet_name")?.takeIf { it.isNotBlank() } ?: res.json.optJSONObject("adopted")?.optString("name", "初始宠物") ?: "初始宠物"
        val parsed = res.json.optJSONObject("state")
        if (parsed != null) { val s = GrowthMeta.parseChildState(parsed); state = s; renderDex(s); renderPolaroids(s) }
        else loadState()
        sound.speak("恭喜你，选中了$newPetName")
        MaterialAlertDialogBuilder(this).setTitle("🥚 初始宠物领养成功！")
          .setMessage("欢迎「$newPetName」来到你的小屋，快和它一起打卡成长吧！")
          .setPositiveButton("太棒啦！", null).show()
      } else {
        sound.playError()
        Toast.makeText(this, res.error ?: "领养失败", Toast.LENGTH_SHORT).show()
      }
    }
  }

  fun performSetCompanion(speciesId: String, petId: String?) {
    // petId is sent only when it is non-null and non-blank. Map-only cards pass null and send the
    // species id alone.
    val body = JSONObject().put("speciesId", speciesId).apply { if (petId!=null && petId.isNotBlank()) put("petId", petId) }
    api.request("POST", "/api/child/companion", body) { res ->
      if (res.ok) {
        hasChangedState = true
        setResult(RESULT_OK)
        sound.playPat()
        val parsed = res.json?.optJSONObject("state")
        if (parsed != null) { val s = GrowthMeta.parseChildState(parsed); state = s; renderDex(s); renderPolaroids(s) }
        else loadState()
        Toast.makeText(this, "已更换陪伴伙伴！", Toast.LENGTH_SHORT).show()
      } else {
        Toast.makeText(this, res.error ?: "设置失败", Toast.LENGTH_SHORT).show()
      }
    }
  }

  /**
   * Saves today's photo with the typed note. On success it clears the note field, redraws from the
   * response, and schedules one more loadState 3500 ms later. The finishing and destroyed check
   * keeps that delayed reload from touching a closed screen.
   */
  fun performTakePolaroid() {
    val note = binding.etSnapNote.text.toString().trim().take(16)
    val body = JSONObject().apply { put("note", note); put("date", todayStr()) }
    api.request("POST", "/api/child/polaroid", body) { res ->
      if (res.ok && res.json != null) {
        hasChangedState = true
        setResult(RESULT_OK)
        sound.playWin()
        binding.etSnapNote.setText("")
        val parsed = res.json.optJSONObject("state")
        if (parsed != null) { val s = GrowthMeta.parseChildState(parsed); state = s; renderDex(s); renderPolaroids(s) }
        else loadState()
        Handler(Looper.getMainLooper()).postDelayed(DeferredRunnable(1, this), 3500)
        Toast.makeText(this, "📷 今日合影已珍藏到纪念墙！", Toast.LENGTH_SHORT).show()
      } else {
        sound.playError()
        Toast.makeText(this, res.error ?: "拍照失败", Toast.LENGTH_SHORT).show()
      }
    }
  }

  /**
   * Each chip replaces the note field's text with its own label rather than appending; the chip
   * row is cleared first so repeated calls never stack chips.
   */
  private fun populateMoodChips() {
    binding.snapMoodRow.removeAllViews()
    val items = listOf("😄 今天超开心！", "💪 任务全部完成", "🌟 我又进步啦", "❤️ 最爱小伙伴")
    for (m in items) {
      val btn = Button(this).apply {
        text = m
        textSize = 12f
        isAllCaps = false
        setTextColor(-11844807)
        // A radius larger than half the 32dp height rounds the chip ends fully.
        background = GradientDrawable().apply { cornerRadius = dp(99).toFloat(); setColor(-1812); setStroke(dp(1), -1714758) }
        setPadding(dp(10), 0, dp(10), 0)
        // Button imposes a minimum width through both the TextView and the View setter, so both
        // are cleared to let short chips shrink to their text.
        minWidth = 0
        minimumWidth = 0
        layoutParams = LinearLayout.LayoutParams(-2, dp(32)).apply { rightMargin = dp(6) }
        setOnClickListener(MultiClickListener(this@DexActivity, 6, m))
      }
      binding.snapMoodRow.addView(btn)
    }
  }

  /**
   * The sound engine and the API client are released before super.onDestroy. The delayed photo
   * reload checks isDestroyed so it cannot run after this.
   */
  override fun onDestroy() {
    sound.release()
    api.shutdown()
    super.onDestroy()
  }

  /** Handlers of the Dex screen's clicks, dialogs and delayed reload, called by its listener classes. */
  companion object {
    @JvmStatic fun onRefreshPet(a: DexActivity) { a.sound.playPat(); a.loadState() }

    @JvmStatic fun onMoodChipClick(a: DexActivity, mood: String, v: View) { a.sound.playPat(); a.binding.etSnapNote.setText(mood) }

    @JvmStatic fun onPolaroidAvatarClick(a: DexActivity, p: PolaroidItem, v: View) =
      a.showAvatarPreviewDialog(a.api, "合影中的头像", p.avatarIdx, p.avatarUrl)

    @JvmStatic fun onAvatarClick(a: DexActivity, child: ChildInfo, v: View) =
      a.showAvatarPreviewDialog(a.api, "${child.name} 的头像", child.avatarIdx, child.avatarUrl)

    @JvmStatic fun onSpeakDiaryClick(tvDiaryText: TextView, a: DexActivity, v: View) = with(a) {
      // Reading the box at click time means a newly generated caption is spoken without rebinding
      // the listener. Empty text or a muted engine means nothing is spoken.
      val text = tvDiaryText.text.toString().removePrefix("✨ 成长日记：").trim()
      if (text.isNotEmpty() && !sound.muted) sound.speakDynamic(text)
    }

    @JvmStatic fun onGenerateCaptionClick(btnGenCap: Button, a: DexActivity, p: PolaroidItem, tvDiaryText: TextView, v: View) = with(a) {
      // The button stays disabled while the request is in flight, so repeated taps cannot send
      // duplicate requests. The callback re-enables it whether the request succeeds or fails.
      btnGenCap.isEnabled = false
      btnGenCap.text = "⏳ 生成中..."
      api.request("POST", "/api/child/ai/polaroid-caption", JSONObject().put("polaroidId", p.id)) { res ->
        btnGenCap.isEnabled = true
        btnGenCap.text = "✨ 换一句配文"
        // A missing or blank "ai_caption" counts as failure even when the response is ok.
        val cap = res.json?.optString("ai_caption", "")?.trim() ?: ""
        if (res.ok && cap.isNotEmpty()) {
          tvDiaryText.text = "✨ 成长日记：$cap"
          tvDiaryText.setTextColor(-8763371)
          // The dialog stays open. The result flag and the reload keep the wall card and the
          // calling screen in step with the new caption.
          hasChangedState = true
          setResult(RESULT_OK)
          loadState()
          if (!sound.muted) sound.speakDynamic(cap)
        } else {
          Toast.makeText(a, res.error ?: "生成配文失败", Toast.LENGTH_SHORT).show()
        }
    }
    }

    @JvmStatic fun onRenamePetConfirm(etName: EditText, pet: ChildPet, a: DexActivity, d: DialogInterface, which: Int) = with(a) {
      val newName = etName.text.toString().trim().take(16)
      api.request("PATCH", "/api/child/pet-name", JSONObject().apply {
        put("petId", pet.id)
        put("petName", newName)
      }) { res ->
        if (res.ok) {
          hasChangedState = true
          setResult(RESULT_OK)
          sound.playPat()
          val parsed = res.json?.optJSONObject("state")
          // The redraw uses the same pattern as the action handlers: the embedded state saves a
          // second request, and loadState covers its absence.
          if (parsed != null) { val newState = GrowthMeta.parseChildState(parsed); state = newState; renderDex(newState); renderPolaroids(newState) }
          else loadState()
        } else {
          Toast.makeText(a, res.error ?: "改名失败", Toast.LENGTH_SHORT).show()
        }
      }
    }

    /** The reload 3500 ms after a photo; a closed screen is left alone. */
    @JvmStatic fun runTakePolaroid(a: DexActivity) { if (!a.isFinishing && !a.isDestroyed) a.loadState() }
  }
}
