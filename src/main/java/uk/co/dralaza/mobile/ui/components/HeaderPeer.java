package uk.co.dralaza.mobile.ui.components;

//TODO - how can we add only the methods and fields we need but read all data through events?
public interface HeaderPeer extends ComponentPeer {

}
