/*
 * Reads a JSON description of pet artwork and animation timing and turns it into a tree of data
 * classes, kept in one process-wide cache. get is the entry point: on first use it calls
 * loadRawJson for the text, then parseDoc builds each top-level section. parseDoc hands every
 * shape array to parseShapes and every name-to-shapes object to parseShapeMap, and parseShapes
 * recurses into groups. Path shapes go to SvgPathParser for their command list and box. A missing
 * required key or a bad value throws an org.json JSONException, and nothing is cached.
 */
package com.lanrarex.child

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * Parses `pet-spec.json` into typed Kotlin objects.
 *
 * Load order (first hit wins):
 *  1. `Context.assets` "pet-spec.json"
 *  2. classpath resource "pet-spec.json"
 *  3. literal file path `server/public/shared/pet-spec.json` relative to cwd,
 *     or a few levels up
 */
object PetSpecStore {

  /**
   * Filled from the four required numbers under "viewBox" in parseDoc.
   */
  data class ViewBoxSpec(val w: Float, val h: Float, val originX: Float, val originY: Float)

  /**
   * Built from the "breathe" object; every field is required, and durationMs is read as a long.
   */
  data class BreatheSpec(
    val durationMs: Long,
    val originX: Float,
    val originY: Float,
    val maxScaleX: Float,
    val minScaleY: Float,
  )

  /**
   * Built from the "blink" object; holdRatio and closeRatio are copied as given, with no range
   * check.
   */
  data class BlinkSpec(
    val durationMs: Long,
    val holdRatio: Float,
    val closeRatio: Float,
    val minScaleY: Float,
  )

  /**
   * Each keyframe comes from a two-number JSON array; the first number is Pair.first and the
   * second is Pair.second.
   */
  data class EggWobbleSpec(
    val durationMs: Long,
    val pivotX: Float,
    val pivotY: Float,
    val keyframes: List<Pair<Float, Float>>,
  )

  data class AnimBundle(
    val breathe: BreatheSpec,
    val blink: BlinkSpec,
    val eggWobble: EggWobbleSpec,
  )

  /**
   * The alpha is 1 when the JSON stop array has only two elements.
   */
  data class GradStop(val offset: Float, val colorToken: String, val alpha: Float)
  /**
   * One entry of the "gradients" map, keyed by the JSON key.
   */
  data class GradSpec(val cx: Float, val cy: Float, val r: Float, val stops: List<GradStop>)

  data class HaloSpec(
    val cx: Float,
    val cy: Float,
    val r: Float,
    val fill: String,
    val opacity: Float,
  )

  data class PedestalPalette(val fill: String, val stroke: String, val dot: String)

  data class PedestalSpec(
    val palettes: Map<String, PedestalPalette>,
    val shapes: List<ShapeSpec>,
  )

  data class MainStageSpec(
    val base: String,
    val halo: HaloSpec?,
    val groupAnim: String?,
    val shapes: List<ShapeSpec>,
  )

  /**
   * The four optional text fields are null when absent or empty, and the three flags default to
   * false.
   */
  data class StageRule(
    val scale: Float,
    val anchorX: Float,
    val anchorY: Float,
    val overrideAcc: String?,
    val wingToTail: String?,
    val crownIfNoAcc: Boolean,
    val fallbackAcc: String? = null,
    val addFairyWings: Boolean = false,
    val addCrown: Boolean = false,
    val overlay: String? = null,
  )

  /**
   * Stored as edges, not as origin and size; width and height are derived from them.
   */
  data class SpecBox(val left: Float, val top: Float, val right: Float, val bottom: Float) {
    fun width(): Float = right - left
    fun height(): Float = bottom - top
  }

  /**
   * The clip is converted from an [x, y, w, h] array into edges in parseDoc.
   */
  data class Stage1Spec(
    val clip: SpecBox,
    val ears: Map<String, List<ShapeSpec>>,
    val ahoge: List<ShapeSpec>,
    val head: List<ShapeSpec>,
    val mouths: Map<String, List<ShapeSpec>>,
    val shell: List<ShapeSpec>,
  )

  /**
   * The last four fields come from optional JSON keys and are empty when those keys are missing.
   */
  data class SpeciesTemplateSpec(
    val haloByLv: Map<Int, HaloSpec>,
    val stageRules: Map<Int, StageRule>,
    val stage0Shapes: List<ShapeSpec>,
    val stage1: Stage1Spec,
    val tails: Map<String, List<ShapeSpec>>,
    val ears: Map<String, List<ShapeSpec>>,
    val ahoge: List<ShapeSpec>,
    val body: List<ShapeSpec>,
    val face: List<ShapeSpec>,
    val mouths: Map<String, List<ShapeSpec>>,
    val silhouetteMark: List<ShapeSpec>,
    val accessories: Map<String, List<ShapeSpec>>,
    val crowns: Map<String, List<ShapeSpec>> = emptyMap(),
    val crownBySpecies: Map<String, String> = emptyMap(),
    val adultWings: List<ShapeSpec> = emptyList(),
    val stageOverlays: Map<String, List<ShapeSpec>> = emptyMap(),
  )

  data class PetSpecDoc(
    val viewBox: ViewBoxSpec,
    val animations: AnimBundle,
    val gradients: Map<String, GradSpec>,
    val pedestals: PedestalSpec,
    val mainPetStages: Map<Int, MainStageSpec>,
    val speciesTemplate: SpeciesTemplateSpec,
  )

  /** Single vector path command. */
  sealed class PathCmd {
    data class Move(val x: Float, val y: Float) : PathCmd()
    data class Line(val x: Float, val y: Float) : PathCmd()
    data class Quad(val x1: Float, val y1: Float, val x: Float, val y: Float) : PathCmd()
    /**
     * Unlike the other commands, it carries a starting point as well as the end point.
     */
    data class Arc(
      val x0: Float, val y0: Float,
      val rx: Float, val ry: Float,
      val xAxisRot: Float, val largeArc: Boolean, val sweep: Boolean,
      val x: Float, val y: Float,
    ) : PathCmd()
    data object Close : PathCmd()
  }

  sealed class ShapeSpec {
    /**
     * Holds the shape's "when" string, or null when that key is absent or empty; it is stored only
     * and never evaluated here.
     */
    abstract val whenCond: String?

    data class Ellipse(
      val cx: Float, val cy: Float, val rx: Float, val ry: Float,
      val fill: String?, val silFill: String?, val stroke: String?,
      val sw: Float, val opacity: Float,
      val rotDeg: Float?, val rotX: Float, val rotY: Float,
      override val whenCond: String? = null,
    ) : ShapeSpec()

    data class Circle(
      val cx: Float, val cy: Float, val r: Float,
      val fill: String?, val silFill: String?, val stroke: String?,
      val sw: Float, val opacity: Float,
      override val whenCond: String? = null,
    ) : ShapeSpec()

    /** Eye marker shape. */
    data class Eyes(
      val x1: Float, val x2: Float, val y: Float,
      override val whenCond: String? = null,
    ) : ShapeSpec()

    /**
     * Preserves the raw `d` string in addition to the parsed command list
     * and its bounds.
     */
    data class VectorPath(
      val rawD: String,
      val cmds: List<PathCmd>,
      val bounds: SpecBox,
      val fill: String?, val silFill: String?, val stroke: String?,
      val sw: Float, val cap: String?, val opacity: Float,
      val rotDeg: Float?, val rotX: Float, val rotY: Float,
      override val whenCond: String? = null,
    ) : ShapeSpec()

    /**
     * Built from JSON type "rect"; rx defaults to 0 when absent.
     */
    data class RoundRect(
      val x: Float, val y: Float, val w: Float, val h: Float, val rx: Float,
      val fill: String?, val silFill: String?, val stroke: String?,
      val sw: Float, val opacity: Float,
      override val whenCond: String? = null,
    ) : ShapeSpec()

    data class TextLabel(
      val x: Float, val y: Float, val text: String, val size: Float, val fill: String?,
      override val whenCond: String? = null,
    ) : ShapeSpec()

    /** Compound shape with an optional animation name. */
    data class Group(
      val anim: String?,
      val children: List<ShapeSpec>,
      override val whenCond: String? = null,
    ) : ShapeSpec()
  }

  /**
   * Volatile so that a thread taking the unlocked fast path in get sees a fully built document
   * written by another thread.
   */
  @Volatile private var cached: PetSpecDoc? = null
  /**
   * Private monitor, so no outside code can hold the lock that get waits on.
   */
  private val lock = Any()

  /**
   * Returns the parsed spec. Thread-safe; first caller reads bytes, subsequent
   * calls return the cached instance.
   */
  fun get(context: Context? = null): PetSpecDoc {
    // This is the fast path and takes no lock once a document exists.
    cached?.let { return it }
    synchronized(lock) {
      // Checked again under the lock, because another thread may have finished loading while this
      // one waited.
      cached?.let { return it }
      val raw = loadRawJson(context)
      val doc = parseDoc(JSONObject(raw))
      // Assigned only after parsing succeeds. If loading or parsing throws, cached stays null and
      // the next call tries again.
      cached = doc
      return doc
    }
  }

  // ── IO ───────────────────────────────────────────────────────────────

  private fun loadRawJson(context: Context?): String {
    // 1. Assets
    if (context != null) {
      // runCatching swallows the exception AssetManager.open throws for a missing asset, so
      // control falls through to the classpath. The return inside the inline lambda leaves
      // loadRawJson directly.
      runCatching {
        return context.applicationContext.assets.open("pet-spec.json").bufferedReader().use { it.readText() }
      }
    }
    // 2. Classpath
    val classpathStream = PetSpecStore::class.java.classLoader?.getResourceAsStream("pet-spec.json")
    // getResourceAsStream returns null when the resource is absent, so this null check replaces
    // the try used for assets.
    if (classpathStream != null) {
      return classpathStream.use { it.bufferedReader().use { r -> r.readText() } }
    }
    // 3. Workspace file fallback
    val candidates = listOf(
      File("server/public/shared/pet-spec.json"),
      File("../server/public/shared/pet-spec.json"),
      File("../../server/public/shared/pet-spec.json"),
    )
    // The candidates are tried in order against the process working directory. The first that is a
    // regular file wins; a directory of that name is skipped.
    for (c in candidates) {
      if (c.isFile) return c.readText()
    }
    // Throws IllegalStateException. get lets it propagate and caches nothing.
    error("Unable to locate pet-spec.json in assets, resources, or workspace")
  }

  // ── Parsers ──────────────────────────────────────────────────────────

  internal fun parseFromJsonString(jsonText: String): PetSpecDoc =
    parseDoc(JSONObject(jsonText))

  /**
   * Builds the sections in a fixed order. The first missing required key stops everything with a
   * JSONException, so a partial document is never returned.
   */
  private fun parseDoc(root: JSONObject): PetSpecDoc {
    val viewBoxJson = root.getJSONObject("viewBox")
    val viewBox = ViewBoxSpec(
      w = viewBoxJson.getDouble("w").toFloat(),
      h = viewBoxJson.getDouble("h").toFloat(),
      originX = viewBoxJson.getDouble("originX").toFloat(),
      originY = viewBoxJson.getDouble("originY").toFloat(),
    )

    val animationsJson = root.getJSONObject("animations")
    val breathe = animationsJson.getJSONObject("breathe").let {
      BreatheSpec(
        durationMs = it.getLong("durationMs"),
        originX = it.getDouble("originX").toFloat(),
        originY = it.getDouble("originY").toFloat(),
        maxScaleX = it.getDouble("maxScaleX").toFloat(),
        minScaleY = it.getDouble("minScaleY").toFloat(),
      )
    }
    val blink = animationsJson.getJSONObject("blink").let {
      BlinkSpec(
        durationMs = it.getLong("durationMs"),
        holdRatio = it.getDouble("holdRatio").toFloat(),
        closeRatio = it.getDouble("closeRatio").toFloat(),
        minScaleY = it.getDouble("minScaleY").toFloat(),
      )
    }
    val eggWobble = animationsJson.getJSONObject("eggWobble").let {
      val frames = it.getJSONArray("keyframes")
      // Reads only indexes 0 and 1, so extra numbers are ignored and a shorter array throws; [[0,
      // 0], [0.5, -4]] gives two pairs.
      val list = (0 until frames.length()).map { i ->
        val pair = frames.getJSONArray(i)
        Pair(pair.getDouble(0).toFloat(), pair.getDouble(1).toFloat())
      }
      EggWobbleSpec(
        durationMs = it.getLong("durationMs"),
        pivotX = it.getDouble("pivotX").toFloat(),
        pivotY = it.getDouble("pivotY").toFloat(),
        keyframes = list,
      )
    }

    val gradientsJson = root.getJSONObject("gradients")
    val gradients = mutableMapOf<String, GradSpec>()
    // mutableMapOf keeps insertion order, so the maps follow the order of keys(). A gradient with
    // no "stops" array throws.
    val gIter = gradientsJson.keys()
    while (gIter.hasNext()) {
      val key = gIter.next()
      val entry = gradientsJson.getJSONObject(key)
      val stopsArr = entry.getJSONArray("stops")
      val stops = (0 until stopsArr.length()).map { i ->
        val stop = stopsArr.getJSONArray(i)
        // Each stop is a positional array: [0.5, "tok", 0.3] gives offset 0.5, token "tok" and
        // alpha 0.3, while [0.5, "tok"] gives alpha 1.
        GradStop(
          offset = stop.getDouble(0).toFloat(),
          colorToken = stop.getString(1),
          alpha = if (stop.length() > 2) stop.getDouble(2).toFloat() else 1f,
        )
      }
      gradients[key] = GradSpec(
        cx = entry.getDouble("cx").toFloat(),
        cy = entry.getDouble("cy").toFloat(),
        r = entry.getDouble("r").toFloat(),
        stops = stops,
      )
    }

    val pedestalsJson = root.getJSONObject("pedestals")
    val palettes = mutableMapOf<String, PedestalPalette>()
    val pIter = pedestalsJson.getJSONObject("palettes").keys()
    while (pIter.hasNext()) {
      val key = pIter.next()
      // Each palette needs all three strings; any one missing throws.
      val entry = pedestalsJson.getJSONObject("palettes").getJSONObject(key)
      palettes[key] = PedestalPalette(
        fill = entry.getString("fill"),
        stroke = entry.getString("stroke"),
        dot = entry.getString("dot"),
      )
    }
    val pedestalShapes = parseShapes(pedestalsJson.getJSONArray("shapes"))
    val pedestal = PedestalSpec(palettes, pedestalShapes)

    val mainStagesJson = root.getJSONObject("mainPetStages")
    val mainStages = mutableMapOf<Int, MainStageSpec>()
    val msIter = mainStagesJson.keys()
    while (msIter.hasNext()) {
      val key = msIter.next()
      val entry = mainStagesJson.getJSONObject(key)
      // optJSONObject gives null for an absent or non-object "halo", which leaves the stage
      // without a halo.
      val halo = entry.optJSONObject("halo")?.let { h ->
        HaloSpec(
          cx = h.getDouble("cx").toFloat(),
          cy = h.getDouble("cy").toFloat(),
          r = h.getDouble("r").toFloat(),
          fill = h.getString("fill"),
          opacity = h.getDouble("opacity").toFloat(),
        )
      }
      // JSON object keys are strings, so stage keys must parse as integers; "2" becomes 2, and a
      // non-numeric key throws NumberFormatException. base falls back to "grass".
      mainStages[key.toInt()] = MainStageSpec(
        base = entry.optString("base", "grass"),
        halo = halo,
        groupAnim = entry.optString("groupAnim", "").takeIf { it.isNotEmpty() },
        shapes = parseShapes(entry.getJSONArray("shapes")),
      )
    }

    // ── Species template ──
    val speciesTemplateJson = root.getJSONObject("speciesTemplate")
    val haloByLv = mutableMapOf<Int, HaloSpec>()
    val hIter = speciesTemplateJson.getJSONObject("haloByLv").keys()
    while (hIter.hasNext()) {
      val key = hIter.next()
      val entry = speciesTemplateJson.getJSONObject("haloByLv").getJSONObject(key)
      // Same integer-key rule as the stage map; unlike the stage halo, every halo here requires
      // all five fields.
      haloByLv[key.toInt()] = HaloSpec(
        cx = entry.getDouble("cx").toFloat(),
        cy = entry.getDouble("cy").toFloat(),
        r = entry.getDouble("r").toFloat(),
        fill = entry.getString("fill"),
        opacity = entry.getDouble("opacity").toFloat(),
      )
    }

    val rulesJson = speciesTemplateJson.getJSONObject("stageRules")
    val stageRules = mutableMapOf<Int, StageRule>()
    val rIter = rulesJson.keys()
    while (rIter.hasNext()) {
      val key = rIter.next()
      val rule = rulesJson.getJSONObject(key)
      // Only scale, anchorX and anchorY are required; each optional string becomes null when it is
      // absent or empty.
      stageRules[key.toInt()] = StageRule(
        scale = rule.getDouble("scale").toFloat(),
        anchorX = rule.getDouble("anchorX").toFloat(),
        anchorY = rule.getDouble("anchorY").toFloat(),
        overrideAcc = rule.optString("overrideAcc", "").takeIf { it.isNotEmpty() },
        wingToTail = rule.optString("wingToTail", "").takeIf { it.isNotEmpty() },
        crownIfNoAcc = rule.optBoolean("crownIfNoAcc", false),
        fallbackAcc = rule.optString("fallbackAcc", "").takeIf { it.isNotEmpty() },
        addFairyWings = rule.optBoolean("addFairyWings", false),
        addCrown = rule.optBoolean("addCrown", false),
        overlay = rule.optString("overlay", "").takeIf { it.isNotEmpty() },
      )
    }

    val stage1Json = speciesTemplateJson.getJSONObject("stage1")
    // The array is read as [x, y, w, h]: [10, 20, 100, 50] gives left 10, top 20, right 110 and
    // bottom 70.
    val clip = stage1Json.getJSONArray("clip").let { c ->
      SpecBox(
        left = c.getDouble(0).toFloat(),
        top = c.getDouble(1).toFloat(),
        right = (c.getDouble(0) + c.getDouble(2)).toFloat(),
        bottom = (c.getDouble(1) + c.getDouble(3)).toFloat(),
      )
    }
    val stage1 = Stage1Spec(
      clip = clip,
      ears = parseShapeMap(stage1Json.getJSONObject("ears")),
      ahoge = parseShapes(stage1Json.getJSONArray("ahoge")),
      head = parseShapes(stage1Json.getJSONArray("head")),
      mouths = parseShapeMap(stage1Json.getJSONObject("mouths")),
      shell = parseShapes(stage1Json.getJSONArray("shell")),
    )

    // Optional. A missing object yields an empty map, but a present object requires a string value
    // for every key.
    val crownBySpeciesJson = speciesTemplateJson.optJSONObject("crownBySpecies")
    val crownBySpecies = mutableMapOf<String, String>()
    if (crownBySpeciesJson != null) {
      val itc = crownBySpeciesJson.keys()
      while (itc.hasNext()) {
        val k = itc.next()
        crownBySpecies[k] = crownBySpeciesJson.getString(k)
      }
    }

    // The twelve required species keys throw when missing, and the last four optional ones default
    // to empty.
    val speciesTemplate = SpeciesTemplateSpec(
      haloByLv = haloByLv,
      stageRules = stageRules,
      stage0Shapes = parseShapes(speciesTemplateJson.getJSONArray("stage0Shapes")),
      stage1 = stage1,
      tails = parseShapeMap(speciesTemplateJson.getJSONObject("tails")),
      ears = parseShapeMap(speciesTemplateJson.getJSONObject("ears")),
      ahoge = parseShapes(speciesTemplateJson.getJSONArray("ahoge")),
      body = parseShapes(speciesTemplateJson.getJSONArray("body")),
      face = parseShapes(speciesTemplateJson.getJSONArray("face")),
      mouths = parseShapeMap(speciesTemplateJson.getJSONObject("mouths")),
      silhouetteMark = parseShapes(speciesTemplateJson.getJSONArray("silhouetteMark")),
      accessories = parseShapeMap(speciesTemplateJson.getJSONObject("accessories")),
      crowns = speciesTemplateJson.optJSONObject("crowns")
        ?.let { parseShapeMap(it) } ?: emptyMap(),
      crownBySpecies = crownBySpecies,
      adultWings = speciesTemplateJson.optJSONArray("adultWings")
        ?.let { parseShapes(it) } ?: emptyList(),
      stageOverlays = speciesTemplateJson.optJSONObject("stageOverlays")
        ?.let { parseShapeMap(it) } ?: emptyMap(),
    )

    return PetSpecDoc(
      viewBox = viewBox,
      animations = AnimBundle(breathe, blink, eggWobble),
      gradients = gradients,
      pedestals = pedestal,
      mainPetStages = mainStages,
      speciesTemplate = speciesTemplate,
    )
  }

  /**
   * Each key's value must be a JSON array of shapes, and the keys keep their order of iteration.
   */
  private fun parseShapeMap(obj: JSONObject): Map<String, List<ShapeSpec>> {
    val out = mutableMapOf<String, List<ShapeSpec>>()
    val it = obj.keys()
    while (it.hasNext()) {
      val k = it.next()
      out[k] = parseShapes(obj.getJSONArray(k))
    }
    return out
  }

  /**
   * The list holds one element per recognised shape, so its size can be smaller than the array's
   * length. Groups recurse here for their children with no depth limit.
   */
  private fun parseShapes(array: JSONArray): List<ShapeSpec> {
    val result = ArrayList<ShapeSpec>(array.length())
    for (i in 0 until array.length()) {
      val shape = array.getJSONObject(i)
      // An absent or empty "when" both give null.
      val whenCond = shape.optString("when", "").takeIf { it.isNotEmpty() }
      // Rotation is read for every shape; only ellipses and paths keep it.
      val rot = shape.optJSONArray("rot")
      // Only a rot array of exactly three elements counts. [15, 100, 120] gives rotDeg 15, rotX
      // 100 and rotY 120, while any other length gives null, 0 and 0.
      val rotDeg = if (rot != null && rot.length() == 3) rot.getDouble(0).toFloat() else null
      val rotX = if (rot != null && rot.length() == 3) rot.getDouble(1).toFloat() else 0f
      val rotY = if (rot != null && rot.length() == 3) rot.getDouble(2).toFloat() else 0f
      val type = shape.getString("type")
      // A missing "type" throws, but an unknown type value is skipped by continue without error.
      val spec: ShapeSpec = when (type) {
        "ellipse" -> {
          ShapeSpec.Ellipse(
            cx = shape.getDouble("cx").toFloat(),
            cy = shape.getDouble("cy").toFloat(),
            rx = shape.getDouble("rx").toFloat(),
            ry = shape.getDouble("ry").toFloat(),
            fill = shape.optString("fill", "").takeIf { it.isNotEmpty() },
            silFill = shape.optString("silFill", "").takeIf { it.isNotEmpty() },
            stroke = shape.optString("stroke", "").takeIf { it.isNotEmpty() },
            sw = shape.optDouble("sw", 2.0).toFloat(),
            opacity = shape.optDouble("opacity", 1.0).toFloat(),
            rotDeg = rotDeg,
            rotX = rotX,
            rotY = rotY,
            whenCond = whenCond,
          )
        }
        "circle" -> ShapeSpec.Circle(
          cx = shape.getDouble("cx").toFloat(),
          cy = shape.getDouble("cy").toFloat(),
          r = shape.getDouble("r").toFloat(),
          fill = shape.optString("fill", "").takeIf { it.isNotEmpty() },
          silFill = shape.optString("silFill", "").takeIf { it.isNotEmpty() },
          stroke = shape.optString("stroke", "").takeIf { it.isNotEmpty() },
          sw = shape.optDouble("sw", 2.0).toFloat(),
          opacity = shape.optDouble("opacity", 1.0).toFloat(),
          whenCond = whenCond,
        )
        "eyes" -> ShapeSpec.Eyes(
          x1 = shape.getDouble("x1").toFloat(),
          x2 = shape.getDouble("x2").toFloat(),
          y = shape.getDouble("y").toFloat(),
          whenCond = whenCond,
        )
        "path" -> run {
          val d = shape.getString("d")
          // The raw string is kept alongside the parser's output, and the bounds are computed from
          // that output rather than from the string.
          val parsed = SvgPathParser.INSTANCE.parse(d)
          ShapeSpec.VectorPath(
            rawD = d,
            cmds = parsed,
            bounds = SvgPathParser.INSTANCE.computeBounds(parsed),
            fill = shape.optString("fill", "").takeIf { it.isNotEmpty() },
            silFill = shape.optString("silFill", "").takeIf { it.isNotEmpty() },
            stroke = shape.optString("stroke", "").takeIf { it.isNotEmpty() },
            sw = shape.optDouble("sw", 2.0).toFloat(),
            cap = shape.optString("cap", "").takeIf { it.isNotEmpty() },
            opacity = shape.optDouble("opacity", 1.0).toFloat(),
            rotDeg = rotDeg,
            rotX = rotX,
            rotY = rotY,
            whenCond = whenCond,
          )
        }
        "rect" -> ShapeSpec.RoundRect(
          x = shape.getDouble("x").toFloat(),
          y = shape.getDouble("y").toFloat(),
          w = shape.getDouble("w").toFloat(),
          h = shape.getDouble("h").toFloat(),
          rx = shape.optDouble("rx", 0.0).toFloat(),
          fill = shape.optString("fill", "").takeIf { it.isNotEmpty() },
          silFill = shape.optString("silFill", "").takeIf { it.isNotEmpty() },
          stroke = shape.optString("stroke", "").takeIf { it.isNotEmpty() },
          sw = shape.optDouble("sw", 2.0).toFloat(),
          opacity = shape.optDouble("opacity", 1.0).toFloat(),
          whenCond = whenCond,
        )
        "text" -> ShapeSpec.TextLabel(
          x = shape.getDouble("x").toFloat(),
          y = shape.getDouble("y").toFloat(),
          text = shape.getString("text"),
          size = shape.optDouble("size", 38.0).toFloat(),
          fill = shape.optString("fill", "").takeIf { it.isNotEmpty() },
          whenCond = whenCond,
        )
        "group" -> ShapeSpec.Group(
          anim = shape.optString("anim", "").takeIf { it.isNotEmpty() },
          children = parseShapes(shape.getJSONArray("children")),
          whenCond = whenCond,
        )
        else -> continue
      }
      // Only reached for a recognised type, so the output keeps the source order of the shapes it
      // accepts.
      result.add(spec)
    }
    return result
  }
}
