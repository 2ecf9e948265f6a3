/*
 * Spreads a topic's messages over several Scribe trees. createTrees derives one tree id per index,
 * subscribe joins each tree, and the publish methods hand messages to the trees in turn, so the
 * tree array must be set before publishing.
 */
package splitstream;

import java.util.Collection;

import messages.Message;

import pastry.Configuration;
import pastry.Endpoint;
import pastry.NodeID;

import scribe.ScribeNode;

public class SplitStreamNode extends ScribeNode {

    protected int numTrees;

    protected NodeID[] trees;

    protected int currTree;

    public SplitStreamNode(Endpoint me, int maxChildren) {
        super(me, maxChildren);
    }

    public NodeID[] createTrees(NodeID topic, int numTrees) {
        this.numTrees = numTrees;
        trees = new NodeID[numTrees];

        assert (numTrees <= 1<<Configuration.b);
        int maxDigits = Configuration.getMaxDigits() - 1;
        // Only the last digit changes, and it is set to the index, so 4 trees differ from one
        // another just in that digit: 0, 1, 2, 3.
        for (int i = 0; i < numTrees; i++) {
            topic = topic.setDigit(maxDigits, i);
            trees[i] = topic;
        }
        currTree = 0;
        return trees;
    }

    public void subscribe(NodeID[] trees) {
        if (this.trees == null)
            this.trees = trees;
        for (NodeID topic : trees)
            super.subscribe(topic);
    }

    public void subscribe() {
        subscribe(trees);
    }

    public NodeID[] getTrees() {
        return trees;
    }

    /**
     * Round robin here always restarts at tree 0 and ignores currTree: 5 messages over 3 trees go
     * to trees 0, 1, 2, 0, 1.
     */
    public void publish(Collection<? extends Message> data) {
        int i = 0;
        for (Message m : data) {
            super.publish(trees[i], m);
            i++;
            if (i >= trees.length)
                i = 0;
        }
    }

    public void publish(Message data) {
        super.publish(trees[currTree], data);
        currTree++;
        if (currTree >= trees.length)
            currTree = 0;
    }
}
