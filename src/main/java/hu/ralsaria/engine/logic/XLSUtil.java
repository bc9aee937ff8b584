package hu.ralsaria.engine.logic;

import java.math.BigDecimal;
import java.time.format.DateTimeFormatter;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;

/**
 * The engine's POI cell helpers.
 */
public class XLSUtil {

    /**
     * The cell as the text a user sees: dates as yyyy-MM-dd, numbers without exponent or trailing
     * zeros, formulas by their cached result. A missing cell is empty.
     */
    public String getCellText(Cell cell) {
        if (cell == null) {
            return "";
        }
        CellType type = cell.getCellType() == CellType.FORMULA ? cell.getCachedFormulaResultType() : cell.getCellType();
        switch (type) {
            case NUMERIC:
                if (DateUtil.isCellDateFormatted(cell)) {
                    return cell.getLocalDateTimeCellValue().format(DateTimeFormatter.ISO_LOCAL_DATE);
                }
                return BigDecimal.valueOf(cell.getNumericCellValue()).stripTrailingZeros().toPlainString();
            case STRING:
                return cell.getStringCellValue().trim();
            case BOOLEAN:
                return Boolean.toString(cell.getBooleanCellValue()).toUpperCase();
            default:
                return "";
        }
    }

    /**
     * Writes one cell: numeric when asked and the value is a number, text otherwise.
     */
    public void setCell(Row row, int column, String value, boolean numeric) {
        Cell cell = row.createCell(column);
        if (numeric && value.matches(Column.NUMBER)) {
            cell.setCellValue(Double.parseDouble(value));
        } else {
            cell.setCellValue(value);
        }
    }
}
