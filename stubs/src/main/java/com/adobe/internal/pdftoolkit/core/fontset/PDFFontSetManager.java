// Stand-in for the vendor PDF toolkit (com.adobe.internal.pdftoolkit), which can't be had: the
// font set manager that DocumentServiceImpl creates before it asks for the assembler's font set.
package com.adobe.internal.pdftoolkit.core.fontset;

public class PDFFontSetManager {
}
