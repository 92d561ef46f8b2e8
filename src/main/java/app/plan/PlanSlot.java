package app.plan;

public final class PlanSlot {
    public final long ownerId, startTime, endTime;
    public final String key; public final PlanSession detail;
    /** An action's context under the names the plan screen reads it by: account, token and both generations. */
    public final long accountId, requestSeq, actionSeq;
    public final String accountKey;
    public PlanSlot(long o,String k,long s,long e,PlanSession d){
        ownerId=o;key=k;startTime=s;endTime=e;detail=d;
        accountId=o;accountKey=k;requestSeq=s;actionSeq=e;
    }
    /**
     * Returns false if either argument is null, including both. sessionKey, planId, planDate,
     * status and kind must be non-null on a.
     */
    public static boolean sameDetail(PlanSession a,PlanSession b){
        return a!=null&&b!=null&&a.version==b.version&&a.sessionKey.equals(b.sessionKey)
                &&a.planId.equals(b.planId)&&a.revision==b.revision&&a.planDate.equals(b.planDate)
                &&a.status.equals(b.status)&&a.kind.equals(b.kind);
    }
}
