/*
 * Holds product fields and orders products by ascending price.
 */
package com.elnera.alarm.model;

import java.util.Comparator;

public class Goods implements Comparator<Goods>{
    public String pid;
    public double price;
    public String des;
    public String discountDes;
    public String pname;
    public int gift;
    public int type;
    public int ishot;
    @Override
    public int compare(Goods lhs, Goods rhs) {
        if (lhs.price>rhs.price) {
            return 1;
        }else if(lhs.price < rhs.price){
            return -1;
        }
        return 0;
    }
}
