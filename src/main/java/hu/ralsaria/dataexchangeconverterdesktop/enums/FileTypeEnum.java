/*
 * Enumerates the two file kinds, XML and XLSX, as plain constants.
 */
package hu.ralsaria.dataexchangeconverterdesktop.enums;

public enum FileTypeEnum {

    XML, XLSX
}
