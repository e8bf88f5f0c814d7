/*
 * Draws a small preview of a pet, a species or a child avatar. Each setter fills its own fields,
 * clears the others and calls invalidate, so onDraw repaints. onDraw picks one mode in a fixed
 * order: avatar bitmap, avatar index, species with level, level alone, then species alone. If none
 * is set, it draws nothing.
 */
package com.lanrarex.child

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/** Small pet-square preview. */
class SpeciesThumbView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    private var species: SpeciesItem? = null
    private var mainPetLv: Int? = null
    private var avatarIndex: Int? = null
    private var avatarBitmap: Bitmap? = null
    private var silhouette = false
    private val paint = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG)

    init {
        PetSpecStore.get(context)
    }

    /**
     * The silhouette flag is read only when a species is drawn without a level.
     */
    fun setSpecies(sp: SpeciesItem, silhouette: Boolean) {
        this.species = sp
        this.silhouette = silhouette
        this.avatarIndex = null
        this.avatarBitmap = null
        this.mainPetLv = null
        invalidate()
    }

    /** Avatar by index; the bitmap, when given and not recycled, is drawn instead. */
    fun setAvatar(index: Int, bitmap: Bitmap? = null) {
        avatarIndex = index
        avatarBitmap = bitmap
        species = null
        mainPetLv = null
        invalidate()
    }

    fun setMainPet(level: Int) {
        this.mainPetLv = level
        this.species = null
        this.avatarIndex = null
        this.avatarBitmap = null
        invalidate()
    }

    /** Species shown at a growth stage (species + level). */
    fun setPetSnapshot(species: SpeciesItem?, level: Int) {
        this.species = species
        this.mainPetLv = level
        this.silhouette = false
        this.avatarIndex = null
        this.avatarBitmap = null
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val w = width.toFloat().coerceAtLeast(1f)
        val h = height.toFloat().coerceAtLeast(1f)
        val cx = w * 0.5f
        val cy = h * 0.52f
        // Stage art is designed around ~220×200 space; fit it into thumbnail bounds.
        val baseScale = kotlin.math.min(w / 220f, h / 200f)
        // A recycled bitmap is skipped, and drawing falls through to the avatar index, which
        // setAvatar always sets together with the bitmap.
        avatarBitmap?.let { bmp ->
            if (!bmp.isRecycled) {
                PetArtCanvas.drawCircleAvatarBitmap(
                    canvas, bmp,
                    w * 0.5f, h * 0.5f, kotlin.math.min(w, h) * 0.45f,
                    paint
                )
                return
            }
        }
        // Avatars use a centred circle with a radius of 45% of the shorter side, so 100×80 gives
        // 36. Pet art sits slightly lower, at 52% of the height.
        avatarIndex?.let { ai ->
            PetArtCanvas.drawChildAvatar(
                canvas, ai, w * 0.5f, h * 0.5f, kotlin.math.min(w, h) * 0.45f, paint
            )
            return
        }
        val lv = mainPetLv
        val sp = species
        if (lv != null && sp != null) {
            PetArtCanvas.drawPetForStage(canvas, lv, cx, cy, baseScale, false, 0f, sp, paint)
            return
        }
        if (lv != null) {
            PetArtCanvas.drawMainPet(canvas, lv, cx, cy, baseScale, false, 0f, paint)
            return
        }
        sp ?: return
        // An unsilhouetted species with id b0 is drawn with main-pet art at level 3 instead of its
        // species art.
        if (!silhouette && sp.id == "b0") {
            PetArtCanvas.drawMainPet(canvas, 3, cx, cy, baseScale, false, 0f, paint)
            return
        }
        PetArtCanvas.drawSpecies(canvas, sp, cx, cy, baseScale, silhouette, paint)
    }
}
