/*
 * Keeps a single shared, mutable list of AnalysisValues, one per function, in an enum singleton
 * reached through INSTANCE. The list starts with three tasks whose wcet is -2. Functions are
 * looked up, added and overwritten by name, compared without regard to case. Changes made through
 * getFunctions or through the methods here are seen by every user of the instance.
 */
package soltavex;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

public enum AnalysisValuesProvider 
{   
    INSTANCE;

    private List<AnalysisValues> functions;

    private AnalysisValuesProvider() 
    {
        this.functions = new ArrayList<>();
        this.functions.add(new AnalysisValues("AppTask1", -2));
        this.functions.add(new AnalysisValues("AppTask2", -2));
        this.functions.add(new AnalysisValues("GenericTask", -2));
    }

    public List<AnalysisValues> getFunctions() 
    {
        return this.functions;
    }
    
    public String getFunctionNamesAsString() 
    {
        ListIterator<AnalysisValues> li = this.functions.listIterator();
        String temp = "";
        while (li.hasNext())
        {
            temp += li.next().getFunctionName() + " ";
        }
        return temp;
    }
    
    public List<String> getFunctionNamesAsList() 
    {
        List<String> temp = new ArrayList<>();
        ListIterator<AnalysisValues> li = this.functions.listIterator();
        while (li.hasNext())
        {
            temp.add(li.next().getFunctionName());
        }
        return temp;
    }
    
    /**
     * Replaces every entry whose name matches, ignoring case, with one fresh object built from
     * fName. The earlier addresses, wcsu, size and blocks are dropped, and the stored name takes
     * the caller's case. Nothing is added if no entry matches.
     */
    public void setFunctionsWCET(String fName, int val) 
    {
        int count = this.functions.size();
        AnalysisValues obj = new AnalysisValues(fName, val);
        for (int i = 0; i < count; i++ )
        {
            if (this.functions.get(i).getFunctionName().equalsIgnoreCase(fName))
            {
                this.functions.set(i, obj);
            }
        }
    }
    
    /**
     * Returns false and leaves the list unchanged when the name already exists in any letter case.
     */
    public boolean add(String name, int val) 
    {
        boolean success = true;
        if (!this.exists(name))
        {
            this.functions.add(new AnalysisValues(name, val));
        }
        else success = false;
        return success;
    }
    
    public boolean add(String name, String sAdr, String eAdr, int val) 
    {
        boolean success = true;
        if (!this.exists(name))
        {
            this.functions.add(new AnalysisValues(name, sAdr, eAdr, val));
        }
        else success = false;
        return success;
    }   
    
    /**
     * AnalysisValues does not override equals, so only the very instance held in the list is
     * removed.
     */
    public boolean remove(Object obj) 
    {
        return this.functions.remove(obj);
    }

    public boolean exists(String name) 
    {
        int count = this.functions.size();
        boolean found = false;
        for (int i = 0; i < count; i++ )
        {
            if (this.functions.get(i).getFunctionName().equalsIgnoreCase(name))
            {
                found = true;
                break;
            }
        }
        return found;
    }
}
