/*
 * Shows the child's health page: a BMI banner, one summary row per allowed metric with its latest
 * value, a trend chart over a chosen range and the list of records. Records are added, edited and
 * deleted through one dialog whose inputs and bounds come from HealthMeta's spec for the metric.
 * onCreate wires the controls and calls loadOverview, which fetches the overview and hands it to
 * render. Every successful change sets hasChangedState and RESULT_OK so MainActivity reloads.
 * The Java listener classes (HealthClickListener, HealthNavClickListener, HealthRecordClickListener,
 * DatePickerClickListener, HealthDialogShowListener, HealthSaveClickListener,
 * ConfirmDialogClickListener, ChallengeCallback) call the static handlers in the companion.
 */
package com.lanrarex.child

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.lanrarex.child.databinding.ActivityHealthBinding

import kotlin.jvm.internal.Ref

import org.json.JSONObject

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class HealthActivity : AppCompatActivity() {
  internal lateinit var binding: ActivityHealthBinding
  private lateinit var api: ApiClient

  /** Last parsed overview, or null until the first successful load. */
  internal var overview: HealthOverviewData? = null
  /** The metric the chart shows; "bmi" shows the BMI series. Empty picks the first allowed one. */
  internal var chartMetric = ""
  internal var rangeKey = "30d"
  var hasChangedState = false

  private val meta = HealthMeta.INSTANCE

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    binding = ActivityHealthBinding.inflate(layoutInflater)
    setContentView(binding.root)
    api = ApiClient(this)

    binding.btnHealthBack.setOnClickListener(HealthNavClickListener(this, 0))
    binding.btnHealthAdd.setOnClickListener(HealthNavClickListener(this, 1))
    binding.btnHealthViewChart.setOnClickListener(HealthNavClickListener(this, 2))
    binding.btnHealthViewRecords.setOnClickListener(HealthNavClickListener(this, 3))
    // Mode 4 is the listener's last mode and the refresh button the binding's last button.
    binding.btnHealthRefresh.setOnClickListener(HealthNavClickListener(this, 4))
    binding.healthSwipeRefresh.setOnRefreshListener(ChallengeCallback(5, this))

    for ((key, label) in RANGES) {
      binding.healthRangeChips.addView(TextView(this).apply {
        text = label
        tag = key
        setPadding(dp(12), dp(6), dp(12), dp(6))
        setOnClickListener { rangeKey = key; loadOverview() }
      })
    }
    showSection(chart = true)
    loadOverview()
  }

  private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

  internal fun loadOverview() {
    if (!binding.healthSwipeRefresh.isRefreshing) binding.healthLoading.visibility = View.VISIBLE
    api.request("GET", "/api/child/health?range=$rangeKey") { res ->
      binding.healthLoading.visibility = View.GONE
      binding.healthSwipeRefresh.isRefreshing = false
      if (res.ok && res.json != null) {
        render(meta.parseOverview(res.json))
      } else {
        Toast.makeText(this, res.error ?: "加载健康记录失败", Toast.LENGTH_SHORT).show()
      }
    }
  }

  internal fun render(data: HealthOverviewData) {
    overview = data
    rangeKey = data.rangeKey
    renderBmi(data)
    renderSummary(data)
    if (chartMetric.isEmpty() || (chartMetric != "bmi" && chartMetric !in data.allowedMetrics)) {
      chartMetric = data.allowedMetrics.firstOrNull() ?: ""
    }
    renderChart()
    renderRecords(data)
  }

  private fun renderBmi(data: HealthOverviewData) {
    val b = data.bmi
    if (b != null) {
      binding.tvHealthBmiBanner.text = "⚖️ BMI ${meta.formatNum(b.bmi)}" + (if (b.category.isNotEmpty()) " · ${b.category}" else "") +
        "\n身高 ${meta.formatNum(b.heightCm)} cm（${b.heightDate}）· 体重 ${meta.formatNum(b.weightKg)} kg（${b.weightDate}）" +
        (if (b.referenceTip.isNotEmpty()) "\n${b.referenceTip}" else "")
      binding.tvHealthBmiBanner.visibility = View.VISIBLE
      return
    }
    // Without the server's BMI, the latest height and weight still give one.
    val h = data.summary["height"]?.latest
    val w = data.summary["weight"]?.latest
    val bmi = if (h != null && w != null) meta.computeBmi(w.val1, h.val1) else null
    binding.tvHealthBmiBanner.text = "⚖️ BMI ${bmi?.let { meta.formatNum(it) }}"
    binding.tvHealthBmiBanner.visibility = if (bmi != null) View.VISIBLE else View.GONE
  }

  private fun renderSummary(data: HealthOverviewData) {
    binding.healthSummaryRows.removeAllViews()
    for (key in data.allowedMetrics) {
      val spec = meta.specFor(key)
      val latest = data.summary[key]?.latest
      val delta = data.summary[key]?.deltaVal1
      val row = LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL
        setPadding(0, dp(4), 0, dp(4))
        setOnClickListener(HealthClickListener(this@HealthActivity, key, 0))
      }
      row.addView(TextView(this).apply {
        text = "${spec.icon} ${spec.label}"
        setTypeface(typeface, Typeface.BOLD)
        setPadding(0, 0, dp(8), 0)
      })
      row.addView(TextView(this).apply {
        text = if (latest == null) "暂无记录" else buildString {
          append(meta.formatValue(latest))
          if (delta != null && delta != 0.0) append(if (delta > 0) " ↑" else " ↓").append(meta.formatNum(Math.abs(delta)))
          append(" · ").append(latest.measuredDate)
          if (latest.refHint.isNotEmpty()) append(" · ").append(latest.refHint)
        }
        if (latest != null && latest.refLevel != "normal") setTextColor(Color.rgb(0xC6, 0x28, 0x28))
        layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
      })
      row.addView(Button(this).apply { text = "ⓘ"; setOnClickListener(HealthClickListener(this@HealthActivity, key, 1)) })
      row.addView(Button(this).apply { text = "+"; setOnClickListener(HealthClickListener(this@HealthActivity, key, 2)) })
      binding.healthSummaryRows.addView(row)
    }
  }

  /** Tabs for each allowed metric, plus BMI when height and weight are both allowed. */
  internal fun renderChart() {
    val data = overview ?: return
    val keys = data.allowedMetrics + if ("height" in data.allowedMetrics && "weight" in data.allowedMetrics) listOf("bmi") else emptyList()
    binding.healthChartTabs.removeAllViews()
    for (key in keys) {
      binding.healthChartTabs.addView(TextView(this).apply {
        text = if (key == "bmi") "BMI" else "${meta.specFor(key).icon} ${meta.specFor(key).label}"
        setPadding(dp(12), dp(6), dp(12), dp(6))
        mark(this, key == chartMetric)
        setOnClickListener(HealthClickListener(this@HealthActivity, key, 0))
      })
    }
    for (i in 0 until binding.healthRangeChips.childCount) {
      val chip = binding.healthRangeChips.getChildAt(i) as TextView
      mark(chip, chip.tag == rangeKey)
    }
    // specFor("bmi") would give the height spec, so BMI reads its own series.
    binding.healthChartView.setData(chartMetric, if (chartMetric == "bmi") data.bmiSeries else data.series[chartMetric] ?: emptyList())
  }

  private fun mark(v: TextView, on: Boolean) {
    v.setTypeface(null, if (on) Typeface.BOLD else Typeface.NORMAL)
    v.setBackgroundColor(if (on) Color.rgb(0xFF, 0xE0, 0xB2) else Color.TRANSPARENT)
  }

  private fun renderRecords(data: HealthOverviewData) {
    binding.tvHealthListTitle.text = "📋 全部记录（${data.records.size} 条）"
    binding.healthRecordsContainer.removeAllViews()
    if (data.records.isEmpty()) {
      binding.healthRecordsContainer.addView(TextView(this).apply { text = "这段时间还没有记录" })
    }
    for (item in data.records) {
      val spec = meta.specFor(item.metricType)
      val row = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL; setPadding(0, dp(6), 0, dp(6)) }
      row.addView(TextView(this).apply {
        text = "${spec.icon} ${spec.label}  ${meta.formatValue(item)}\n${item.measuredDate} ${item.measuredTime}" +
          (if (item.contextTag.isNotEmpty()) " · ${item.contextTag}" else "") +
          (if (item.recordedByName.isNotEmpty()) " · ${item.recordedByName}记录" else "") +
          (if (item.note.isNotEmpty()) "\n${item.note}" else "")
        layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
      })
      if (item.canModify) {
        row.addView(Button(this).apply { text = "编辑"; setOnClickListener(HealthRecordClickListener(this@HealthActivity, item, 0)) })
        row.addView(Button(this).apply { text = "删除"; setOnClickListener(HealthRecordClickListener(this@HealthActivity, item, 1)) })
      }
      binding.healthRecordsContainer.addView(row)
    }
  }

  private fun showSection(chart: Boolean) {
    binding.healthChartSection.visibility = if (chart) View.VISIBLE else View.GONE
    binding.healthRecordsSection.visibility = if (chart) View.GONE else View.VISIBLE
    binding.btnHealthViewChart.setTypeface(null, if (chart) Typeface.BOLD else Typeface.NORMAL)
    binding.btnHealthViewRecords.setTypeface(null, if (chart) Typeface.NORMAL else Typeface.BOLD)
  }

  private fun showInfo(key: String) {
    val spec = meta.specFor(key)
    val msg = StringBuilder()
    if (spec.unit.isNotEmpty()) msg.append("单位：${spec.unit}\n")
    msg.append("${spec.val1Label}：${meta.formatNum(spec.min1)} ~ ${meta.formatNum(spec.max1)}\n")
    if (spec.hasVal2) msg.append("${spec.val2Label}：${meta.formatNum(spec.min2)} ~ ${meta.formatNum(spec.max2)}\n")
    if (spec.hasVal3) msg.append("可以同时记下心率\n")
    if (spec.contexts.isNotEmpty()) msg.append("测量场景：${spec.contexts.joinToString("、")}\n")
    val latest = overview?.summary?.get(key)?.latest
    if (latest != null) msg.append("最近一次：${meta.formatValue(latest)}（${latest.measuredDate}）").append(if (latest.refHint.isNotEmpty()) " ${latest.refHint}\n" else "\n")
    val tip = overview?.bmi?.referenceTip.orEmpty()
    if ((key == "height" || key == "weight") && tip.isNotEmpty()) msg.append(tip)
    AlertDialog.Builder(this).setTitle("${spec.icon} ${spec.label}").setMessage(msg.toString().trim())
      .setPositiveButton("知道了", null).show()
  }

  /** The add/edit dialog; item is null for a new record, metric picks the type a new one starts with. */
  internal fun openRecordDialog(metric: String, item: HealthRecordItem?) {
    val options: List<String> = overview?.allowedMetrics ?: meta.getDEFAULT_CHILD_METRICS()
    val cal = Calendar.getInstance()
    val dateRef = Ref.ObjectRef<String>()
    val timeRef = Ref.ObjectRef<String>()
    dateRef.element = item?.measuredDate ?: SimpleDateFormat("yyyy-MM-dd", Locale.US).format(cal.time)
    timeRef.element = item?.measuredTime ?: SimpleDateFormat("HH:mm", Locale.US).format(cal.time)
    runCatching { cal.time = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).parse("${dateRef.element} ${timeRef.element}")!! }

    val box = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(20), dp(8), dp(20), 0) }
    val typeSpinner = Spinner(this).apply {
      adapter = ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, options.map { "${meta.specFor(it).icon} ${meta.specFor(it).label}" })
    }
    val number = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL or InputType.TYPE_NUMBER_FLAG_SIGNED
    val val1 = EditText(this).apply { inputType = number }
    val val2 = EditText(this).apply { inputType = number }
    val val3 = EditText(this).apply { inputType = number; hint = "心率（次/分，可不填）" }
    val contextSpinner = Spinner(this)
    val tvDate = TextView(this).apply { text = dateRef.element; setPadding(0, dp(8), 0, dp(8)) }
    val tvTime = TextView(this).apply { text = timeRef.element; setPadding(0, dp(8), 0, dp(8)) }
    val note = EditText(this).apply { hint = "备注（可不填）" }
    tvDate.setOnClickListener(DatePickerClickListener(this, cal, dateRef, tvDate, 0))
    tvTime.setOnClickListener(DatePickerClickListener(this, cal, timeRef, tvTime, 1))
    for (v in listOf(typeSpinner, val1, val2, val3, contextSpinner, tvDate, tvTime, note)) box.addView(v)

    // Re-labels the inputs and reloads the contexts for the chosen metric.
    fun applySpec(key: String) {
      val spec = meta.specFor(key)
      val1.hint = "${spec.val1Label}（${spec.val1Hint}）"
      val2.hint = "${spec.val2Label}（${spec.val2Hint}）"
      val2.visibility = if (spec.hasVal2) View.VISIBLE else View.GONE
      val3.visibility = if (spec.hasVal3) View.VISIBLE else View.GONE
      contextSpinner.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, spec.contexts)
      item?.let { contextSpinner.setSelection(spec.contexts.indexOf(it.contextTag).coerceAtLeast(0)) }
    }
    val start = options.indexOf(item?.metricType ?: metric).coerceAtLeast(0)
    typeSpinner.setSelection(start)
    applySpec(options.getOrElse(start) { metric })
    typeSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
      override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        if (contextSpinner.tag != options[position]) applySpec(options[position])
        contextSpinner.tag = options[position]
      }
      override fun onNothingSelected(parent: AdapterView<*>?) {}
    }
    contextSpinner.tag = options.getOrNull(start)
    if (item != null) {
      val1.setText(meta.formatNum(item.val1))
      item.val2?.let { val2.setText(meta.formatNum(it)) }
      item.val3?.let { val3.setText(meta.formatNum(it)) }
      note.setText(item.note)
    }

    val dialog = AlertDialog.Builder(this).setTitle(if (item == null) "记一笔" else "修改记录").setView(box)
      .setPositiveButton("保存", null).setNegativeButton("取消", null).create()
    dialog.setOnShowListener(HealthDialogShowListener(val1, val2, val3, note, typeSpinner, contextSpinner, this, item, dialog, dateRef, timeRef, options))
    dialog.show()
  }

  /** Reads a number from a field; null and a toast when it is blank, not a number or outside min..max. */
  private fun readValue(field: EditText, label: String, min: Double, max: Double): Double? {
    val v = field.text.toString().trim().toDoubleOrNull()
    if (v == null) {
      Toast.makeText(this, "请填写$label", Toast.LENGTH_SHORT).show()
    } else if (v < min || v > max) {
      Toast.makeText(this, "$label 要在 ${meta.formatNum(min)} ~ ${meta.formatNum(max)} 之间", Toast.LENGTH_SHORT).show()
      return null
    }
    return v
  }

  internal fun saveRecord(options: List<*>, typeSpinner: Spinner, val1Field: EditText, val2Field: EditText, val3Field: EditText,
                          noteField: EditText, contextSpinner: Spinner, item: HealthRecordItem?, dateRef: Ref.ObjectRef<*>,
                          timeRef: Ref.ObjectRef<*>, dialog: AlertDialog) {
    val key = options[typeSpinner.selectedItemPosition.coerceAtLeast(0)] as String
    val spec = meta.specFor(key)
    val v1 = readValue(val1Field, spec.val1Label, spec.min1, spec.max1) ?: return
    val v2 = if (spec.hasVal2) readValue(val2Field, spec.val2Label, spec.min2, spec.max2) ?: return else null
    val v3Text = val3Field.text.toString().trim()
    val v3 = if (spec.hasVal3 && v3Text.isNotEmpty()) v3Text.toDoubleOrNull() ?: run {
      Toast.makeText(this, "心率请填数字", Toast.LENGTH_SHORT).show(); return
    } else null
    val body = JSONObject().put("metricType", key).put("val1", v1).put("val2", v2 ?: JSONObject.NULL).put("val3", v3 ?: JSONObject.NULL)
      .put("unit", spec.unit).put("contextTag", contextSpinner.selectedItem?.toString() ?: "")
      .put("measuredDate", dateRef.element).put("measuredTime", timeRef.element).put("note", noteField.text.toString().trim())
    val method = if (item == null) "POST" else "PUT"
    val path = if (item == null) "/api/child/health/records" else "/api/child/health/records/${item.id}"
    api.request(method, path, body) { res ->
      if (res.ok) {
        dialog.dismiss()
        markChanged()
        Toast.makeText(this, res.json?.optString("message").takeUnless { it.isNullOrEmpty() } ?: "已保存", Toast.LENGTH_SHORT).show()
        chartMetric = key
        loadOverview()
      } else {
        Toast.makeText(this, res.error ?: "保存失败", Toast.LENGTH_SHORT).show()
      }
    }
  }

  private fun markChanged() {
    hasChangedState = true
    setResult(RESULT_OK)
  }

  internal fun deleteNow(item: HealthRecordItem) {
    api.request("DELETE", "/api/child/health/records/${item.id}") { res ->
      if (res.ok) {
        markChanged()
        Toast.makeText(this, "已删除", Toast.LENGTH_SHORT).show()
        loadOverview()
      } else {
        Toast.makeText(this, res.error ?: "删除失败", Toast.LENGTH_SHORT).show()
      }
    }
  }

  companion object {
    /** Range chips: key sent to the server, label shown. */
    private val RANGES = listOf("7d" to "近7天", "30d" to "近30天", "90d" to "近90天", "365d" to "近1年")

    @JvmStatic fun selectChartMetric(a: HealthActivity, key: String, v: View) {
      a.chartMetric = key
      a.showSection(chart = true)
      a.renderChart()
    }

    @JvmStatic fun onMetricInfoClick(a: HealthActivity, key: String, v: View) = a.showInfo(key)

    @JvmStatic fun onMetricAddClick(a: HealthActivity, key: String, v: View) = a.openRecordDialog(key, null)

    @JvmStatic fun closeScreen(a: HealthActivity, v: View) {
      if (a.hasChangedState) a.setResult(RESULT_OK)
      a.finish()
    }

    @JvmStatic fun onAddRecordClick(a: HealthActivity, v: View) =
      a.openRecordDialog(a.chartMetric.takeUnless { it.isEmpty() || it == "bmi" } ?: a.overview?.allowedMetrics?.firstOrNull() ?: "height", null)

    @JvmStatic fun onShowChartClick(a: HealthActivity, v: View) = a.showSection(chart = true)

    @JvmStatic fun onShowListClick(a: HealthActivity, v: View) = a.showSection(chart = false)

    /** Wired to the refresh button. */
    @JvmStatic fun onRefreshClick(a: HealthActivity, v: View) = a.loadOverview()

    @JvmStatic fun editRecord(a: HealthActivity, item: HealthRecordItem, v: View) = a.openRecordDialog(item.metricType, item)

    @JvmStatic fun deleteRecord(a: HealthActivity, item: HealthRecordItem, v: View) {
      AlertDialog.Builder(a).setTitle("删除这条记录？")
        .setMessage("${describe(item)}（${item.measuredDate} ${item.measuredTime}）删除后不能恢复")
        .setPositiveButton("删除", ConfirmDialogClickListener(a, 5, item)).setNegativeButton("取消", null).show()
    }

    private fun describe(item: HealthRecordItem) = "${HealthMeta.INSTANCE.specFor(item.metricType).label} ${HealthMeta.INSTANCE.formatValue(item)}"

    @JvmStatic fun confirmDelete(a: HealthActivity, item: HealthRecordItem, dialog: DialogInterface, which: Int) = a.deleteNow(item)

    @JvmStatic fun openDatePicker(a: HealthActivity, cal: Calendar, ref: Ref.ObjectRef<String>, display: TextView, v: View) {
      DatePickerDialog(a, { _, y, m, d ->
        cal.set(y, m, d)
        ref.element = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(cal.time)
        display.text = ref.element
      }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show()
    }

    @JvmStatic fun openTimePicker(a: HealthActivity, cal: Calendar, ref: Ref.ObjectRef<String>, display: TextView, v: View) {
      TimePickerDialog(a, { _, h, min ->
        cal.set(Calendar.HOUR_OF_DAY, h)
        cal.set(Calendar.MINUTE, min)
        ref.element = SimpleDateFormat("HH:mm", Locale.US).format(cal.time)
        display.text = ref.element
      }, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), true).show()
    }

    /** Called once the dialog shows: the save button then keeps the dialog open until the save succeeds. */
    @JvmStatic fun bindSaveButton(recordDialog: AlertDialog, options: List<*>, typeSpinner: Spinner, val1Field: EditText, a: HealthActivity,
                                  val2Field: EditText, item: HealthRecordItem?, val3Field: EditText, contextSpinner: Spinner,
                                  dateRef: Ref.ObjectRef<*>, timeRef: Ref.ObjectRef<*>, noteField: EditText,
                                  dialog: DialogInterface) {
      recordDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(HealthSaveClickListener(val2Field, val1Field, val3Field,
        noteField, typeSpinner, contextSpinner, a, item, recordDialog, dateRef, timeRef, options))
    }

    @JvmStatic fun onSaveRecordClick(options: List<*>, typeSpinner: Spinner, val2Field: EditText, a: HealthActivity, val1Field: EditText,
                                     item: HealthRecordItem?, val3Field: EditText, contextSpinner: Spinner, dateRef: Ref.ObjectRef<*>,
                                     timeRef: Ref.ObjectRef<*>, noteField: EditText, recordDialog: AlertDialog, v: View) =
      a.saveRecord(options, typeSpinner, val1Field, val2Field, val3Field, noteField, contextSpinner, item, dateRef, timeRef, recordDialog)

    @JvmStatic fun refreshOverview(a: HealthActivity) = a.loadOverview()
  }
}
