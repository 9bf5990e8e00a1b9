/*
 * Shows a modal dialog in which the user picks one vehicle dossier from a list returned by a
 * vehicle identification lookup, and returns the chosen dossier or null. The table model reads the
 * shared dossier list directly, and a left click on a row passes that dossier to
 * setVisibleDossier, which fills the detail labels and equipment lists. Dossiers whose
 * identification source is KBA are first enriched on a background thread through the
 * DAT3Interface, then shown again on the Swing thread. The approve and cancel buttons set the
 * approved flag and close the dialog, which lets showDialog return.
 */
package de.bravania.client.dms.tools.dat3;

import _external.dat3.vehicleidentificationservice.de.dat.sphinx.services.vehicleidentificationservice.GetVehicleIdentificationResponse;
import _external.dat3.vehicleidentificationservice.de.dat.vxs_vehicleidentificationservice.Dossier;
import _external.dat3.vehicleidentificationservice.de.dat.vxs_vehicleidentificationservice.EquipmentPosition;
import _external.dat3.vehicleidentificationservice.de.dat.vxs_vehicleidentificationservice.FieldString15;
import _external.dat3.vehicleidentificationservice.de.dat.vxs_vehicleidentificationservice.FieldString80;
import _external.dat3.vehicleidentificationservice.de.dat.vxs_vehicleidentificationservice.Vehicle;
import _external.dat3.vehicleselectionservice.de.dat.sphinx.services.vehicleselectionservice.ConstructionTimePeriod;

import de.bravania.client.dms.tools.dat3.ui.VehicleSelectionPanel;
import de.bravania.client.ui.UIUtils;
import de.bravania.client.ui.dialog.StandardDialog;
import de.bravania.share.Utils;

import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Date;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VehicleSelectionPane extends VehicleSelectionPanel {

    private final static Logger LOG = LoggerFactory.getLogger(VehicleSelectionPane.class);
    private JComponent parent;
    private DAT3Interface dat3;
    /**
     * Shared by the table model and the click handler; a table row index is used directly as an
     * index into this list, so it must be non-null and stay unchanged while the dialog is open.
     */
    private List<Dossier> dossiers;
    private DefaultListModel<String> attributeListModel;
    private DefaultListModel<String> seriesEquipmentListModel;
    private DefaultListModel<String> specialEquipmentListModel;
    private SelectIdentificationVehicleTableModel identificationVehicleTableModel;
    private StandardDialog dialog;

    /**
     * Read-only table over the dossiers list with four string columns, computed afresh on every
     * cell request.
     */
    class SelectIdentificationVehicleTableModel extends AbstractTableModel {

        private static final int COL_DAT_E_CODE = 0;
        private static final int COL_VEHICLE_TYPE = 1;
        private static final int COL_VEHICLE_MODEL = 2;
        private static final int COL_VEHICLE_MANUFACTURE_TIME = 3;

        @Override
        public Class<?> getColumnClass(int columnIndex) {
            return String.class;
        }

        @Override
        public int getColumnCount() {
            return 4;
        }

        @Override
        public String getColumnName(int column) {
            switch (column) {
                case COL_DAT_E_CODE:
                    return "DAT-E-Code";
                case COL_VEHICLE_TYPE:
                    return "Typ";
                case COL_VEHICLE_MODEL:
                    return "Modell";
                case COL_VEHICLE_MANUFACTURE_TIME:
                    return "Bauzeit";
                default:
                    return "Unknown Col " + column;
            }
        }

        @Override
        public int getRowCount() {
            // One row per dossier.
            return dossiers.size();
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            Dossier dossier = dossiers.get(rowIndex);
            Vehicle vehicle = dossier.getVehicle();
            // Both construction dates are resolved for every cell, not only for the date column,
            // and stay null if either raw value is missing or the conversion throws.
            Date constructionTomeFrom = null;
            Date constructionTomeTo = null;
            if (vehicle.getConstructionTimeFrom() != null && vehicle.getConstructionTimeTo() != null) {
                try {
                    // The raw construction time is a numeric string parsed to int and converted to
                    // a Date by the DAT3 interface.
                    constructionTomeFrom = dat3.constructionTime2Date(Integer.parseInt(vehicle.getConstructionTimeFrom().getValue()));
                    constructionTomeTo = dat3.constructionTime2Date(Integer.parseInt(vehicle.getConstructionTimeTo().getValue()));
                } catch (DAT3Exception e) {
                    LOG.error(e.getLocalizedMessage(), e);
                }
            }
            switch (columnIndex) {
                case COL_DAT_E_CODE: {
                    FieldString15 datECode = vehicle.getDatECode();
                    return datECode != null ? datECode.getValue() : "N/V";
                }
                case COL_VEHICLE_TYPE: {
                    FieldString80 vehicleTypeName = vehicle.getVehicleTypeName();
                    return vehicleTypeName != null ? vehicleTypeName.getValue() : "N/V";
                }
                case COL_VEHICLE_MODEL: {
                    // Joins the base and sub model as, for example, base "Golf" and sub "VII"
                    // giving "Golf - VII"; without a base model the cell shows "-", even if a sub
                    // model exists.
                    String modelName = "-";
                    if (vehicle.getBaseModelName() != null) {
                        modelName = vehicle.getBaseModelName().getValue();
                        if (vehicle.getSubModelName() != null) {
                            modelName += " - " + vehicle.getSubModelName().getValue();
                        }
                    }
                    return modelName;
                }
                case COL_VEHICLE_MANUFACTURE_TIME: {
                    if (constructionTomeFrom != null && constructionTomeTo != null) {
                        String von = Utils.df_fullDate.format(constructionTomeFrom);
                        String bis = Utils.df_fullDate.format(constructionTomeTo);
                        return von + " - " + bis;
                    } else {
                        return "Nicht verfügbar";
                    }
                }
                default:
                    return "Unknown Col " + columnIndex;
            }
        }
    }

    /**
     * Entry point: builds the pane and blocks in the modal dialog until it is closed, then returns
     * the approved dossier or null.
     */
    public static Dossier showSelectionPane(JComponent parent, DAT3Interface dat3, List<Dossier> dossiers) {
        VehicleSelectionPane pane = new VehicleSelectionPane(parent, dat3, dossiers);
        return pane.showDialog();
    }
    /**
     * Set only on the non-KBA path of setVisibleDossier, so it always holds the dossier whose
     * details are currently displayed.
     */
    private Dossier selectedDossier = null;
    /**
     * Turned true only by the approve button; showDialog reads it after the modal dialog returns.
     */
    private boolean approved = false;

    private VehicleSelectionPane(JComponent parent, DAT3Interface dat3, List<Dossier> dossiers) {
        this.parent = parent;
        this.dat3 = dat3;
        this.dossiers = dossiers;
        initUI();
    }

    private void initUI() {
        attributeListModel = new DefaultListModel<>();
        seriesEquipmentListModel = new DefaultListModel<>();
        specialEquipmentListModel = new DefaultListModel<>();
        identificationVehicleTableModel = new SelectIdentificationVehicleTableModel();
        vehicleAttributetList.setModel(attributeListModel);
        vehicleSeriesEquipmentList.setModel(seriesEquipmentListModel);
        vehicleSpecialEquipmentList.setModel(specialEquipmentListModel);
        vehiclesTable.setModel(identificationVehicleTableModel);
        vehicleAttributetList.setSelectionModel(new DisabledItemSelectionModel());
        vehicleSeriesEquipmentList.setSelectionModel(new DisabledItemSelectionModel());
        vehicleSpecialEquipmentList.setSelectionModel(new DisabledItemSelectionModel());
        // Disposing the modal dialog ends the blocking setVisible call in showDialog, which then
        // reads approved.
        approveButton.addActionListener((ActionEvent event) -> {
            approved = true;
            dialog.dispose();
        });
        cancelButton.addActionListener((ActionEvent e) -> {
            approved = false;
            dialog.dispose();
        });
        vehiclesTable.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                tableMouseClicked(e);
            }
        });
        // Fixed widths for columns 0, 3 and 1 (150, 170 and 170 pixels), leaving the model column
        // to take the remaining width.
        UIUtils.adjustFixedTableColumnWidth(vehiclesTable, 0, 150);
        UIUtils.adjustFixedTableColumnWidth(vehiclesTable, 3, 170);
        UIUtils.adjustFixedTableColumnWidth(vehiclesTable, 1, 170);
        // Clearing the details at start also disables approve, so nothing can be approved before a
        // row has been shown.
        setVisibleDossier(null);
    }

    private void loadExtendedVehicleData(final Dossier dossier) {
        // All interactive controls are disabled while the lookup runs, so no other row can be
        // clicked and nothing approved until the enriched data arrives.
        vehiclesTable.setEnabled(false);
        vehicleAttributetList.setEnabled(false);
        vehicleSeriesEquipmentList.setEnabled(false);
        vehicleSpecialEquipmentList.setEnabled(false);
        approveButton.setEnabled(false);
        new Thread() {
            @Override
            public void run() {
                try {
                    Vehicle vehicle = dossier.getVehicle();
                    String datECode = vehicle.getDatECode().getValue();
                    // Two remote calls in order: first the construction period for the DAT-E code,
                    // then the identification request with that period's minimum construction
                    // time, whose vehicle replaces the one in the dossier.
                    ConstructionTimePeriod constructionTimePeriod = dat3.getConstructionPeriods(Restriction.REPAIR, datECode, null);
                    GetVehicleIdentificationResponse.VXS vxs = dat3.getVehicleIdentification(Restriction.REPAIR, datECode, constructionTimePeriod.getConstructionTimeMin(), null);
                    dossier.setVehicle(vxs.getVehicle());
                    // UI updates go back to the Swing thread; calling setVisibleDossier with the
                    // updated dossier then shows its details and sets it as selected.
                    SwingUtilities.invokeLater(() -> {
                        vehiclesTable.setEnabled(true);
                        vehicleAttributetList.setEnabled(true);
                        vehicleSeriesEquipmentList.setEnabled(true);
                        vehicleSpecialEquipmentList.setEnabled(true);
                        approveButton.setEnabled(true);
                        setVisibleDossier(dossier);
                    });
                } catch (DAT3Exception e) {
                    LOG.error("Fehler bei der Abfrage erweiterter Daten nach KBA-Abfrage", e);
                    // The details still show the previous dossier, so approve follows it.
                    SwingUtilities.invokeLater(() -> {
                        vehiclesTable.setEnabled(true);
                        vehicleAttributetList.setEnabled(true);
                        vehicleSeriesEquipmentList.setEnabled(true);
                        vehicleSpecialEquipmentList.setEnabled(true);
                        // Approve is re-enabled only if some dossier was already being displayed
                        // before the failed lookup.
                        approveButton.setEnabled(selectedDossier != null);
                    });
                }
            }
        }.start();
    }

    private void setVisibleDossier(Dossier dossier) {
        // KBA-identified vehicles carry incomplete data, so they are routed to the background
        // load, and the details are neither cleared nor replaced until it finishes.
        if (dossier != null && ("IDENTIFICATIONSOURCE_KBA".equals(dossier.getVehicle().getIdentificationSource()))) {
            loadExtendedVehicleData(dossier);
            return;
        }
        // Everything below resets the detail area before filling it, so switching rows never
        // leaves entries from the previous dossier behind.
        selectedDossier = dossier;
        attributeListModel.removeAllElements();
        seriesEquipmentListModel.removeAllElements();
        specialEquipmentListModel.removeAllElements();
        vehicleName.setText("");
        vehicleType.setText("");
        vehicleConstructionTime.setText("");
        vehicleKBANumber.setText("");
        UIUtils.scrollToTop(vehicleAttributetScrollPane);
        UIUtils.scrollToTop(vehicleSeriesEquipmentScrollPane);
        UIUtils.scrollToTop(vehicleSpecialEquipmentScrollPane);
        
        if (dossier != null) {
            Vehicle vehicle = dossier.getVehicle();
            // Falls back to "Nicht verfügbar" when either construction time is missing or its
            // conversion fails; the details use the short month format, unlike the table column.
            String bauzeit = "Nicht verfügbar";
            if (vehicle.getConstructionTimeFrom() != null && vehicle.getConstructionTimeTo() != null) {
                try {
                    Date constructionTomeFrom = dat3.constructionTime2Date(Integer.parseInt(vehicle.getConstructionTimeFrom().getValue()));
                    Date constructionTomeTo = dat3.constructionTime2Date(Integer.parseInt(vehicle.getConstructionTimeTo().getValue()));
                    String von = Utils.df_fullDateWithShortMonth.format(constructionTomeFrom);
                    String bis = Utils.df_fullDateWithShortMonth.format(constructionTomeTo);
                    bauzeit = von + " - " + bis;
                } catch (DAT3Exception e) {
                    LOG.error(e.getLocalizedMessage(), e);
                }
            }
            String fahrzeugName = "";
            // The name is built only when a manufacturer is present, as in "VW" with model "Golf -
            // VII" giving "VW Golf - VII"; with an empty manufacturer the label stays blank even
            // if model names exist.
            if (vehicle.getManufacturerName().getValue()!= null && !"".equals(vehicle.getManufacturerName().getValue())) {
                fahrzeugName = vehicle.getManufacturerName().getValue();
                String modelName = null;
                if (vehicle.getBaseModelName() != null) {
                    modelName = vehicle.getBaseModelName().getValue();
                    if (vehicle.getSubModelName() != null) {
                        modelName += " - " + vehicle.getSubModelName().getValue();
                    }
                }
                if(modelName != null) {
                    fahrzeugName += " " + modelName;
                }
            }
            vehicleName.setText(fahrzeugName);
            if (vehicle.getVehicleTypeName() != null) {
                vehicleType.setText(vehicle.getVehicleTypeName().getValue());
            }
            vehicleConstructionTime.setText(bauzeit);
            // Several KBA numbers are joined with ", ", for example two numbers giving "0603,
            // 0588".
            if (vehicle.getKbaNumbersN() != null && vehicle.getKbaNumbersN().getKbaNumber().size() > 0) {
                vehicleKBANumber.setText(Utils.joinArray(", ", vehicle.getKbaNumbersN().getKbaNumber()));
            }
            // The three lists are filled from the DATECode equipment, the series equipment and the
            // special equipment, each skipped when its container is null.
            if (vehicle.getDATECodeEquipment() != null) {
                for (EquipmentPosition equipment : vehicle.getDATECodeEquipment().getEquipmentPosition()) {
                    attributeListModel.addElement(equipment.getDescription().getValue());
                }
            }
            if (vehicle.getEquipment() != null) {
                if (vehicle.getEquipment().getSeriesEquipment() != null) {
                    for (EquipmentPosition equipment : vehicle.getEquipment().getSeriesEquipment().getEquipmentPosition()) {
                        seriesEquipmentListModel.addElement(equipment.getDescription().getValue());
                    }
                }
                if (vehicle.getEquipment().getSpecialEquipment() != null) {
                    for (EquipmentPosition equipment : vehicle.getEquipment().getSpecialEquipment().getEquipmentPosition()) {
                        specialEquipmentListModel.addElement(equipment.getDescription().getValue());
                    }
                }
            }
            // A displayed dossier can be approved; clearing the view (null dossier) blocks
            // approval.
            approveButton.setEnabled(true);
        } else {
            approveButton.setEnabled(false);
        }
    }

    /**
     * Builds the modal dialog around this pane; setVisible blocks until the dialog is disposed, so
     * the result is read only after the user has closed it.
     */
    private Dossier showDialog() {
        dialog = new StandardDialog();
        dialog.setTitle("Fahrzeug-Selektion");
        dialog.setMainComponent(this);
        dialog.setModal(true);
        UIUtils.installEscapeCloseOperation(dialog);
        dialog.pack();
        // Widens the packed dialog by 300 pixels while keeping its packed height.
        dialog.setSize(dialog.getWidth() + 300, dialog.getHeight());
        dialog.setLocationRelativeTo(parent);
        dialog.setVisible(true);
        // A dialog closed by cancel or by any other path that leaves approved false returns null.
        if (approved) {
            return selectedDossier;
        } else {
            return null;
        }
    }

    private void tableMouseClicked(MouseEvent e) {
        // Only left-button clicks select a row.
        if (e.getButton() != MouseEvent.BUTTON1) {
            return;
        }
        int row = vehiclesTable.rowAtPoint(e.getPoint());
        // rowAtPoint returns -1 when the click lands in empty table space below the last row.
        if (row == -1) {
            return;
        }
        Dossier dossier = dossiers.get(row);
        if (dossier != null) {
            // Only the first click of a sequence loads the details, so the second click of a
            // double-click does not start a second lookup or refresh.
            if (e.getClickCount() == 1) {
                setVisibleDossier(dossier);
            }
        }
    }
}
