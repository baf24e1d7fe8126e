/*
 * Immutable description of a data plan: a recurrent plan renews on a billing day each month and
 * may be unlimited, while a non-recurrent plan lasts a number of days from a start date. Getters
 * return the real value only for the matching type and a fixed sentinel otherwise, so callers can
 * read any field without checking the type first. isValid checks the ranges for each type.
 */
package com.velnovel.android.mdm.plan;

import com.velnovel.android.mdm.plan.PlanConstants.PlanType;

public final class Plan
{
    /**
     * -1 marks an unlimited amount, and only for recurrent plans.
     */
    private final long amount;
    private final boolean unlimited;
    /**
     * -1 means no overage.
     */
    private final long overage;
    private final int billingDay;
    private final int validityPeriod;
    private final PlanType type;
    private final CalendarDate startDate;
    
    /**
     * Values are stored without checks; call isValid to test them. An amount of -1 on a
     * non-recurrent plan is kept but does not make the plan unlimited.
     */
    public Plan(final PlanType type, final long amount, final int billingDay, final int validityPeriod, final CalendarDate startDate, final long overage) {
        this.type = type;
        this.amount = amount;
        if (PlanType.RECURRENT.equals(this.type)) {
            this.unlimited = (this.amount == -1L);
        }
        else {
            this.unlimited = false;
        }
        this.overage = overage;
        this.billingDay = billingDay;
        this.validityPeriod = validityPeriod;
        this.startDate = startDate;
    }
    
    /**
     * Returns 0 for a null or non-recurrent plan. PlanRefreshData passes that 0 on as the billing
     * day, which gives calendar-month periods.
     */
    public static int billingDayOf(final Plan plan) {
        return (plan != null && PlanType.RECURRENT.equals(plan.type)) ? plan.getBillingDay() : 0;
    }
    
    /**
     * A recurrent plan needs a billing day from 1 to 31 and a non-negative or unlimited amount. A
     * non-recurrent plan needs a non-negative amount and 1 to 120 days. A null type fails both
     * tests.
     */
    public final boolean isValid() {
        return (this.isRecurrent() && (this.unlimited || this.amount >= 0L) && this.billingDay > 0 && this.billingDay <= 31) || (this.isNonRecurrent() && this.amount >= 0L && this.validityPeriod > 0 && this.validityPeriod <= 120);
    }
    
    public final boolean isUnlimited() {
        return this.isRecurrent() && this.unlimited;
    }
    
    public final boolean hasOverage() {
        return this.overage != -1L;
    }
    
    public final PlanType getType() {
        return this.type;
    }
    
    public final long getAmount() {
        return this.isUnlimited() ? -1L : this.amount;
    }
    
    public final long getOverage() {
        // Returns 0 when there is no overage, so the result can be added to a byte total directly.
        return this.hasOverage() ? this.overage : 0L;
    }
    
    public final int getBillingDay() {
        return this.isRecurrent() ? this.billingDay : 0;
    }
    
    /**
     * Returns -1 for recurrent plans.
     */
    public final int getValidityPeriod() {
        return this.isNonRecurrent() ? this.validityPeriod : -1;
    }
    
    @Override
    public final String toString() {
        return " mType: " + this.type.toString() + " mAmount: " + this.amount + " mIsUnlimited: " + this.unlimited + " mBillingDay: " + this.billingDay + " mValidityPeriod: " + this.validityPeriod + " mStartDate: " + this.startDate;
    }
    
    private boolean isRecurrent() {
        return PlanType.RECURRENT.equals(this.type);
    }
    
    private boolean isNonRecurrent() {
        return PlanType.NONRECURRENT.equals(this.type);
    }

    /**
     * Returns the held instance, not a copy, so changes made through it change the plan.
     */
    public final CalendarDate getStartDate() {
        return this.startDate;
    }
}
