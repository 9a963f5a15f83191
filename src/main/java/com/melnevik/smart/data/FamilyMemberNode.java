/*
 * Holds one family member's group, user name, phone, admin flag and relation as strings, with
 * setters storing the given reference unchanged, null included. getGUID and setGUID share the
 * GroupName field with the group accessors, so setting either overwrites the other.
 */
package com.melnevik.smart.data;

public class FamilyMemberNode {
    private String GroupName;
    private String UserName;
    private String Cellphone;
    private String IsAdmin;
    private String Relation;
    
    public String getGroupName() {
        return GroupName;
    }
    public void setGroupName(String GroupName) {
        this.GroupName = GroupName;
    }
    public String getGUID() {
        return GroupName;
    }
    public void setGUID(String GUID) {
        this.GroupName = GUID;
    }
    public String getUserName() {
        return UserName;
    }
    public void setUserName(String UserName) {
        this.UserName = UserName;
    }
    public String getCellphone() {
        return Cellphone;
    }
    public void setCellphone(String cellphone) {
        this.Cellphone = cellphone;
    }
    
    public String getIsAdmin() {
        return IsAdmin;
    }
    public void setIsAdmin(String IsAdmin) {
        this.IsAdmin = IsAdmin;
    }
    public String getRelation() {
        return Relation;
    }
    public void setRelation(String Relation) {
        this.Relation = Relation;
    }
    
    @Override
    public String toString() {
        // Leaves out GroupName, and so the value set through setGUID, and ends with a trailing
        // separator.
        String out = "UserName: " + UserName + 
                    " ; Cellphone: " + Cellphone +
                    " ; IsAdmin: " + IsAdmin +
                    " ; Relation: " + Relation +
                    " ; " ;
        return out;             
    }
}
