/*
 * Holds paging, sorting, date and filter parameters read from a JavaScript object through
 * JSObject.getMember. The constructor fills the fields once. When a member is absent, start,
 * limit, sort and dir get defaults and the other fields stay null. Getters and setters then let
 * callers read or override single values. toString dumps all declared fields by reflection.
 */
package etd.applet;

import java.lang.reflect.Field;

import netscape.javascript.JSObject;

/**
 * Хранит параметры, передаваемые из JavaScript.
 */
public class ParamsManager {
    private String dir;
    private String sort;
    private Integer start;
    private Integer limit;
    private String dateBefore;
    private String dateAfter;
    private String dateEqual;
    private String shift;
    private String idpak;
    private Integer formType;
    
    /**
     * Defaults the constructor uses when the JavaScript object has no limit, sort or dir member.
     */
    private static  int DEFAULT_COUNT = 20;
    private static  String DEFAULT_SORT = "createDate";
    private static  String DEFAULT_DIR  = "ASC";
    
    public ParamsManager(JSObject o){
        try {
            // JavaScript numbers may arrive as text such as "20.0". Stripping ".0" lets parseInt
            // read them (formType too). A missing start becomes 0.
            start = (o.getMember("start")!=null)? 
                     Integer.parseInt(o.getMember("start").toString().replace(".0", "")) : 0;
            // limit holds an end position, not a page size: it is start plus the requested count.
            // For example, start 40 with limit 20 stores 60, and with no limit member it also
            // stores 40 + 20 = 60.
            limit = (o.getMember("limit")!=null)? (this.start + Integer.parseInt(o.getMember("limit").toString().replace(".0", ""))) : this.start + DEFAULT_COUNT;
            sort = (o.getMember("sort")!=null)? o.getMember("sort").toString() : DEFAULT_SORT;
            dir = (o.getMember("dir")!=null)? o.getMember("dir").toString() : DEFAULT_DIR;
            // formType has no default and stays null when absent. Like start and limit it goes
            // through parseInt, so non-numeric text throws.
            formType = (o.getMember("formType")!=null)? Integer.parseInt(o.getMember("formType").toString().replace(".0", "")) : null;
            dateBefore = (o.getMember("dateBefore")!=null)? o.getMember("dateBefore").toString() : null;
            dateAfter = (o.getMember("dateAfter")!=null)? o.getMember("dateAfter").toString() : null;
            dateEqual = (o.getMember("dateEqual")!=null)? o.getMember("dateEqual").toString() : null;
            shift = (o.getMember("shift")!=null)? o.getMember("shift").toString()  : null;
        } catch (Exception e) {
            // A parse failure is printed and swallowed, so the object is still built. Fields
            // assigned before the failing line keep their values and the rest stay null. For
            // example, a start of "abc" leaves start, limit, sort, dir and every later field null.
            e.printStackTrace();
        }  
     }
    
    public String getDir() {
        return dir;
    }
    public void setDir(String dir) {
        this.dir = dir;
    }
    public Integer getLimit() {
        return limit;
    }
    /**
     * Unlike the constructor, setLimit stores the value as given without adding start, so callers
     * must pass the end position themselves.
     */
    public void setLimit(int limit) {
        this.limit = limit;
    }
    public String getSort() {
        return sort;
    }
    public void setSort(String sort) {
        this.sort = sort;
    }
    public String getShift() {
        return shift;
    }
    public void setShift(String shift) {
        this.shift = shift;
    }
    public Integer getStart() {
        return start;
    }
    public void setStart(int start) {
        this.start = start;
    }
    public String getDateAfter() {
        return dateAfter;
    }
    public void setDateAfter(String dateAfter) {
        this.dateAfter = dateAfter;
    }
    public String getDateBefore() {
        return dateBefore;
    }
    public void setDateBefore(String dateBefore) {
        this.dateBefore = dateBefore;
    }
    public Integer getFormType() {
        return formType;
    }
    public void setFormType(int formType) {
        this.formType = formType;
    }
    public String getDateEqual() {
        return dateEqual;
    }
    public void setDateEqual(String dateEqual) {
        this.dateEqual = dateEqual;
    }
    
    public String toString(){
        // Fields are separated by a carriage return only.
        char NL = '\r';
        StringBuffer buff = new StringBuffer();
        try {
            // getDeclaredFields also lists the static defaults, which f.get reads regardless of
            // the instance argument. Any reflection error ends the loop silently and leaves a
            // partial string.
            for (Field f : getClass().getDeclaredFields()) {
                buff.append(f.getName() + " = " + f.get(this) + NL);
            }
         } catch (Exception e) {}
        
        return buff.toString();
    }
}
