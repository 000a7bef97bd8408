/*
 * Fills a two-line chart from a list of JSON-backed records on every reset. One line plots the
 * "lama_kerja" values labelled by day, and the other plots the "terlambat" values. The y range
 * runs from 0 to the largest "total_lama". The chart view is looked up once in the constructor,
 * and each reset clears it before adding the new sets and calling show.
 */
package com.galvinor.employee.inheriten;

import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;

import com.galvinor.employee.R;
import com.galvinor.employee.helper.JsonPathHolder;
import com.db.chart.view.AxisController;
import com.db.chart.view.LineChartView;

import java.util.List;

public final class LineChartPanel extends DelayedRunner {

	private final LineChartView chartView;
	private List<JsonPathHolder> points;

	public LineChartPanel(View view, List<JsonPathHolder> points){
		this.chartView = (LineChartView)view.findViewById(R.id.chart1);
		this.points = points;
	}

	@Override
	public final void onReset(Runnable onFinished) {
		super.onReset(onFinished);
		this.chartView.reset();
		// All four arrays have one slot per record; an empty list gives empty sets and a y range
		// of 0 to 2.
		String[] label = new String[this.points.size()];
		float[] jammasukdata = new float[this.points.size()];
		String[] blankLabels = new String[this.points.size()];
		float[] terlambatdata = new float[this.points.size()];

		JsonPathHolder aData;
		int iTotal = 0;
		for(int i = 0, l = this.points.size(); i < l; i++){
			aData = this.points.get(i);
			// Characters 8 and 9 of "tanggal" form the x label, so that value needs at least 10
			// characters. Every numeric field must parse, or the reset throws.
			label[i] = aData.getValue("tanggal").substring(8, 10);
			blankLabels[i] = "";
			jammasukdata[i] = Float.parseFloat(aData.getValue("lama_kerja"));
			terlambatdata[i] = Float.parseFloat(aData.getValue("terlambat"));
			if(Integer.parseInt(aData.getValue("total_lama")) > iTotal)
				iTotal = Integer.parseInt(aData.getValue("total_lama"));
		}

		// Keeps the axis top at 2 or more, so records whose totals are all 0 or 1 still get a
		// range of 0 to 2.
		iTotal = Math.max(2, iTotal);

		//jam masuk data set
		com.db.chart.model.LineSet jamMasukSet = new com.db.chart.model.LineSet(label, jammasukdata);
		jamMasukSet.setColor(Color.parseColor("#3ad3b4"))
				.setDotsColor(Color.parseColor("#3ad3b4"))
				.setDotsStrokeColor(Color.parseColor("#c99863"))
				.setDotsRadius(0.0F)
				.setThickness(4.0F);
		this.chartView.addData(jamMasukSet);

		//terlambat data set
		com.db.chart.model.LineSet terlambatSet = new com.db.chart.model.LineSet(blankLabels, terlambatdata);
		terlambatSet.setColor(Color.parseColor("#1ab394"))
				.setDotsColor(Color.parseColor("#1ab394"))
				.setDotsStrokeColor(Color.parseColor("#c99863"))
				.setDotsRadius(0.0F)
				.setThickness(4.0F);
		this.chartView.addData(terlambatSet);

		this.chartView.setBorderSpacing(0.0F).setAxisBorderValues(0, iTotal)
				.setYLabels(AxisController.LabelPosition.NONE)
				.setLabelsColor(Color.parseColor("#808080"))
				.setTypeface(Typeface.SANS_SERIF)
				.setXAxis(false)
				.setYAxis(false);

		this.onFinished = onFinished;
		this.chartView.show();
	}

	private Runnable onFinished;

}
