/*
 * Holds one point-history reply and its records as plain values. Each class takes every field in a
 * single constructor call and offers only getters, so no field is reassigned after construction.
 * The records list is kept as the caller's own reference, not a copy, so changes to that list show
 * through getRecords.
 */
package jp.co.melsalor.salonapps.model;

import java.util.List;

/**
 * One point history reply: its records and the reply's notify, rownum, errCd and errMes.
 */
public class PointHistorySearch
{
    private List<Record> records;
    private int notify;
    private int rownum;
    private String errCd;
    private String errMes;

    /**
     * No argument is checked: a null records list or null error strings come back unchanged from
     * the getters. The tests read errCd as null for a reply that carried no error.
     */
    public PointHistorySearch(List<Record> records, int notify, int rownum, String errCd, String errMes)
    {
        this.records = records;
        this.notify = notify;
        this.rownum = rownum;
        this.errCd = errCd;
        this.errMes = errMes;
    }

    public List<Record> getRecords()
    {
        return records;
    }

    public int getNotify()
    {
        return notify;
    }

    public int getRownum()
    {
        return rownum;
    }

    public String getErrCd()
    {
        return errCd;
    }

    public String getErrMes()
    {
        return errMes;
    }

    /**
     * One beanList entry: purchase date (yyyyMMdd), shop name, reason, points added and register number.
     */
    public static class Record
    {
        /**
         * Stored as an int of the form yyyyMMdd, so comparing two values as numbers orders them by
         * date.
         */
        private int kaiageDt;
        private String tenpoNa;
        private String reason;
        private int addpointQt;
        private int rejiNb;

        public Record(int kaiageDt, String tenpoNa, String reason, int addpointQt, int rejiNb)
        {
            this.kaiageDt = kaiageDt;
            this.tenpoNa = tenpoNa;
            this.reason = reason;
            this.addpointQt = addpointQt;
            this.rejiNb = rejiNb;
        }

        public int getKaiageDt()
        {
            return kaiageDt;
        }

        public String getTenpoNa()
        {
            return tenpoNa;
        }

        public String getReason()
        {
            return reason;
        }

        public int getAddpointQt()
        {
            return addpointQt;
        }

        public int getRejiNb()
        {
            return rejiNb;
        }
    }
}
