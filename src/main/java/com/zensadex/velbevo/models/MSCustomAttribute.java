package com.zensadex.velbevo.models;

/**
 * One condition of a rule, compared with the caller's filter value of the same name.
 * attributeType: 1 numeric, 2 time "HH:mm", 3 string; operand: 1 OR, 2 AND.
 */
public class MSCustomAttribute {

    private String name;
    private int attributeType;
    private int operand;
    private int operator;
    private String value;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getAttributeType() {
        return attributeType;
    }

    public void setAttributeType(int attributeType) {
        this.attributeType = attributeType;
    }

    public int getOperand() {
        return operand;
    }

    public void setOperand(int operand) {
        this.operand = operand;
    }

    public int getOperator() {
        return operator;
    }

    public void setOperator(int operator) {
        this.operator = operator;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
