package hu.ralsaria.engine.logic;

import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.List;

/**
 * One column of a mapping sheet: its header, the element it maps to, its type, whether it is
 * required and, for a reference column, its allowed keys.
 */
public class Column {

    /** A decimal number with a dot. */
    static final String NUMBER = "-?\\d+(\\.\\d+)?";

    private final String name;
    private final String path;
    private final String type;
    private final boolean required;
    private final List<KeyValuePair> valueList;

    public Column(String name, String path, String type, boolean required, List<KeyValuePair> valueList) {
        this.name = name;
        this.path = path;
        this.type = type.isEmpty() ? "string" : type;
        this.required = required;
        this.valueList = valueList;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public String getType() {
        return type;
    }

    public List<KeyValuePair> getValueList() {
        return valueList;
    }

    public boolean isReferenceColumn() {
        return !valueList.isEmpty();
    }

    /**
     * Checks one value. An empty value is wrong only when the column is required; numbers, dates
     * and reference keys are checked by their kind. When the value is wrong and log is set, one
     * line naming the sheet, the row (a spreadsheet row when xlsxToXml, else the row element's
     * position in the message) and the column is appended to msgs.
     */
    public boolean checkValue(String value, String sheet, int rowNum, boolean log, String column, List<String> msgs, Boolean xlsxToXml) {
        String problem = null;
        if (value == null || value.isEmpty()) {
            if (required) {
                problem = "hiányzó kötelező érték";
            }
        } else if (isReferenceColumn()) {
            if (valueList.stream().noneMatch(v -> v.getKey().equals(value))) {
                problem = "ismeretlen kód: " + value;
            }
        } else if ("number".equals(type)) {
            if (!value.matches(NUMBER)) {
                problem = "nem szám: " + value;
            }
        } else if ("date".equals(type)) {
            try {
                LocalDate.parse(value);
            } catch (DateTimeParseException ex) {
                problem = "nem dátum (ÉÉÉÉ-HH-NN): " + value;
            }
        }
        if (problem != null && log) {
            String row = Boolean.TRUE.equals(xlsxToXml) ? " munkalap, " + rowNum + ". sor, " : ", " + rowNum + ". sorelem, ";
            msgs.add(sheet + row + column + ": " + problem);
        }
        return problem == null;
    }
}
