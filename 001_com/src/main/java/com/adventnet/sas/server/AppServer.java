/*
 * Value holder for one app server's status, update counter, WAR name and main-grid flag, all in
 * public mutable fields. Identity for equals, hashCode and ordering rests only on the pair of id
 * and warName, so two records with different statuses still compare equal.
 */
package com.adventnet.sas.server;

public class AppServer implements Comparable<AppServer>
{
	public Long id = null;
	public int operationalStatus;
	public int replacementStatus;
	public long lastUpdatedCounter;
	public String warName;
	public int isMainAppGrid;

   	public AppServer(Long id, int operationalStatus,int replacementStatus ,long lastUpdatedCounter,String warName,int isMainAppGrid)
   	{
		this.id = id;
		this.operationalStatus  = operationalStatus;
		this.replacementStatus = replacementStatus;
		this.lastUpdatedCounter = lastUpdatedCounter;
		this.warName = warName;
		this.isMainAppGrid = isMainAppGrid;
   	}

	@Override               //No i18n
	public boolean equals(Object obj){
		if(!(obj instanceof AppServer)){
			return false;
		}
		AppServer anotherAppServer = (AppServer)obj;
		return (this.id.equals(anotherAppServer.id) && this.warName.equals(anotherAppServer.warName));
	}

	@Override
	public int hashCode(){
		return java.util.Objects.hash(id, warName);
	}

    @Override
    public int compareTo(AppServer anotherAppServer)
    {
        // Orders by the concatenated text of id and warName, e.g. id 12 with "a" gives "12a", so
        // ids compare as strings rather than as numbers.
        String thisName = id + warName;
        String anotherAsName = anotherAppServer.id + anotherAppServer.warName;
        return thisName.compareTo(anotherAsName);
    }
}
