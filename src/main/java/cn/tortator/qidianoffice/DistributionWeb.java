/*
 * Exposes the distribution screen under another class name, adding nothing.
 */
package cn.tortator.qidianoffice;

public class DistributionWeb extends DistributionActivity {}
