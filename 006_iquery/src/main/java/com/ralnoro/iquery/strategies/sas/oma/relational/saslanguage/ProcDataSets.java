package com.ralnoro.iquery.strategies.sas.oma.relational.saslanguage;

/**
 * Utilities for proc datasets.
 */
public final class ProcDataSets {

    /**
     * Library comes only from fromTableName, so the rename stays in the source library, and the
     * target's library part is dropped. "A.T1" to "A.T2" gives library=A and change T1=T2. "T1" to
     * "T2" uses WORK.
     */
    public static String generateRename(String fromTableName, String toTableName) {
        // two helper macros split a LIB.TABLE name into its table part and
        // its library part (WORK when no library is given)
        return
        "%MACRO _BIQTNAM(w);" +
          "%IF (X%QSCAN(&w, 2, '.') = X) " +
          "%THEN %DO;" +
              "&w" +
          "%END;" +
          "%ELSE %DO;" +
              "%QSCAN(&w, 2, '.')" +
          "%END;" +
        "%MEND;\n" +

        "%MACRO _BIQLNAM(w);" +
            "%IF (X%QSCAN(&w, 2, '.') = X) " +
            "%THEN %DO;" +
                "WORK" +
            "%END;" +
            "%ELSE %DO;" +
                "%QSCAN(&w, 1, '.')" +
            "%END;" +
        "%MEND;\n" +

        "proc datasets library=%_BIQLNAM(" + fromTableName + ") NOLIST;\n" +
        "  change %_BIQTNAM(" + fromTableName + ")=%_BIQTNAM(" + toTableName + ");\n"+
        "run;\n";
    }
}
