/*
 * Supplies a line chart of transaction history to a view, keeping one model, its two series and
 * the date axis for the life of the view. The constructor labels the series and the axis from the
 * msg bundle. Each getTrxModel call asks the workload monitor for history by the version it last
 * saw and refills the chart only when that version changed.
 */
package de.taldania.spgtm.webconf.beans;

import de.taldania.spgtm.monitoring.HistoryData;
import de.taldania.spgtm.monitoring.TrxData;
import de.taldania.spgtm.monitoring.WorkloadMonitor;

import java.io.Serializable;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

import org.primefaces.model.chart.AxisType;
import org.primefaces.model.chart.DateAxis;
import org.primefaces.model.chart.LineChartModel;
import org.primefaces.model.chart.LineChartSeries;

@ManagedBean(name = "history")
@ViewScoped
public class HistoryBean implements Serializable {
    private static final long serialVersionUID = 4506588153451762525L;

    private LineChartModel trxModel;
    LineChartSeries series1;
    LineChartSeries series2;
    DateAxis axis;

    private HistoryData historyData;

    public HistoryBean() {
        trxModel = new LineChartModel();

        series1 = new LineChartSeries();
        series1.setLabel(JsfUtility.getMessageResource("hist_trx_l1"));
        trxModel.addSeries(series1);

        series2 = new LineChartSeries();
        series2.setLabel(JsfUtility.getMessageResource("hist_trx_l2"));
        trxModel.addSeries(series2);

        axis = new DateAxis(JsfUtility.getMessageResource("hist_trx_title"));
        axis.setTickFormat("%H:%#M:%S");
        axis.setTickAngle(-270);
        trxModel.getAxes().put(AxisType.X, axis);
    }

    public LineChartModel getTrxModel() {
        // On the first call no data is held yet, so version 0 is passed.
        int curVers = historyData == null ? 0 : historyData.getVersion();

        historyData = WorkloadMonitor.getInstance().getAggTrxHistory(curVers);
        // The series are cleared and refilled only on a new version; with the same version the
        // earlier points stay and the model is returned unchanged.
        if (historyData.getVersion() != curVers) {
            series1.getData().clear();
            series2.getData().clear();
            for (TrxData d : historyData) {
                series1.set(d.getTime(), d.getTrxall());
                series2.set(d.getTime(), d.getTrxbusy());
            }
            // The axis spans from the first to the last entry's time, so a refilled history must
            // hold at least one entry.
            axis.setMin(historyData.get(0).getTime());
            axis.setMax(historyData.get(historyData.size() - 1).getTime());
        }

        return trxModel;
    }

}
