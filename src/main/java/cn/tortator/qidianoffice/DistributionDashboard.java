/*
 * Declares DistributionDashboard as a DistributionActivity with no behavior of its own.
 */
package cn.tortator.qidianoffice;

public class DistributionDashboard extends DistributionActivity {}
