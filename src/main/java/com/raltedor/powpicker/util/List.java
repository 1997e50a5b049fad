/*
 * Singly linked list of Object items tracked by a head, a tail and a cursor node, with a count
 * kept alongside. Adding, removing, searching and the element getters move the cursor as a side
 * effect, and getNext steps it forward, so a walk should start with firstElement, lastElement or
 * indexOf before calling getNext. toVector copies the items out in list order.
 */
package com.raltedor.powpicker.util;

import java.util.Vector;

public class List<E> {

	/**
	 * Raised by each successful insert and lowered by each removal; removeAllElements resets it to
	 * 0.
	 */
	private int elementCount = 0;

	/**
	 * Cursor stepped by getNext; addElement, the removals, the element getters and indexOf
	 * reposition it, but insertAtFront and insert do not.
	 */
	private ListNode currNode = null;

	private ListNode lastNode = null;

	private ListNode firstNode = null;

	public void insertAtFront(Object insertItem) {

		if (firstNode == null)
			firstNode = lastNode = new ListNode(insertItem);
		else
			firstNode = new ListNode(insertItem, firstNode);

		elementCount++;
	}

	public void addElement(Object insertItem) {

		if (firstNode == null) {
			// On an empty list the one new node is head, tail and cursor at once.
			lastNode = firstNode = currNode = new ListNode(insertItem);
		} else {
			// The chained assignment links the new node after the old tail and then makes it the
			// tail.
			lastNode = lastNode.next = new ListNode(insertItem);
			currNode = lastNode;
		}

		elementCount++;
	}

	public Object delFromFront() {
		Object removeItem = null;
		if (firstNode != null) {
			removeItem = firstNode.data;
			// A single node is both head and tail, so both references must be cleared together.
			if (firstNode.equals(lastNode)) {
				firstNode = lastNode = null;
			} else {
				firstNode = firstNode.next;
			}

			elementCount--;
			// The cursor goes back to the new head, or to null once the list is empty.
			currNode = firstNode;
		}
		return removeItem;
	}

	public Object delFromBack() {
		Object removeItem = null;
		ListNode movePoObject = null;
		if (firstNode != null) {
			removeItem = lastNode.data;
			if (!firstNode.equals(lastNode)) {
				movePoObject = firstNode;
				// Being singly linked, the node before the tail is found only by walking from the
				// head, so each call costs O(n).
				while (movePoObject.next != lastNode)
					movePoObject = movePoObject.next;
				lastNode = movePoObject;
				movePoObject.next = null;
				currNode = lastNode;
			} else {
				lastNode = null;
				firstNode = null;
				currNode = null;
			}

			elementCount--;
		}

		return removeItem;
	}

	public boolean isEmpty() {

		return firstNode == null;
	}

	public void removeAllElements() {

		// Draining through delFromFront clears head, tail and cursor in the same steps as a normal
		// removal.
		while (firstNode != null)
			delFromFront();

		elementCount = 0;
	}

	public Object lastElement() {

		Object element;

		if (lastNode == null) {
			element = null;
		} else {
			currNode = lastNode;
			element = currNode.data;
		}

		return element;
	}

	public Object firstElement() {

		Object element;

		if (firstNode == null) {
			element = null;
		} else {
			currNode = firstNode;
			element = currNode.data;
		}

		return element;
	}

	public Object getNext() {

		Object element;

		if (firstNode == null) {
			element = null;
		} else {
			// Stepping past the tail returns null and leaves the cursor on the last node.
			element = null;
			// currNode is null after insertAtFront or insert on an empty list, or a failed indexOf
			if (currNode != null && currNode.next != null) {
				currNode = currNode.next;
				element = currNode.data;
			}
		}

		return element;
	}

	public boolean removeElement(Object obj) {

		boolean ret = false;
		ListNode pNode, tmpListNode;

		if (firstNode == null) {
			ret = false;
		} else {
			// Kept so that a search that finds nothing leaves the cursor where it was.
			tmpListNode = currNode;
			pNode = firstNode;
			// obj must be non-null because its equals is called; only the first matching item is
			// removed.
			if (obj.equals(pNode.data)) {
				if (firstNode.equals(lastNode)) {
					firstNode = lastNode = null;
				} else {
					firstNode = firstNode.next;
				}

				currNode = pNode = firstNode;
				ret = true;
			} else {
				while (pNode != null && pNode.next != null) {
					if (obj.equals(pNode.next.data)) {
						pNode.next = pNode.next.next;
						// the removed node was the tail
						if (pNode.next == null) {
							lastNode = pNode;
						}
						ret = true;
						break;
					}

					pNode = pNode.next;
				}

				if (ret) {
					// After a removal past the head, the cursor sits on the node before the
					// removed one.
					currNode = pNode;
				} else {
					currNode = tmpListNode;

				}

			}

			if (ret) {
				--elementCount;

			}
		}

		return ret;
	}

	public int indexOf(Object data) {
		int index = -1;

		if (firstNode != null) {
			currNode = firstNode;

			while (currNode != null) {
				index++;

				// Stored items must be non-null since equals is called on them; for items A, B, C,
				// a search for B stops with index 1.
				if (currNode.data.equals(data)) {
					break;
				}

				currNode = currNode.next;
			}

			// The cursor having run past the tail marks a miss, which returns -1.
			index = (currNode == null) ? -1 : index;
		}

		return index;
	}

	public void insert(Object data, int index) {
		ListNode newNode, tmp;
		tmp = firstNode;
		int k = 0;

		// Stops on the node at position index-1, after which the new node goes; for a two-item
		// list, index 2 stops on the second node and appends.
		while (tmp != null && k < index - 1) {
			tmp = tmp.next;
			k++;
		}

		// An index greater than the length leaves tmp null, so nothing is inserted and the count
		// is unchanged.
		if (tmp != null || firstNode == null) {
			newNode = new ListNode(data);

			if (firstNode == null || index == 0) {
				newNode.next = firstNode;
				if (firstNode == null) {
					lastNode = newNode;
				}

				firstNode = newNode;
			} else {
				newNode.next = tmp.next;
				if (tmp.next == null) {
					lastNode = newNode;
				}

				tmp.next = newNode;
			}

			++elementCount;
		}

	}

	public Vector<Object> toVector() {
		ListNode temp;
		// Starts with capacity 5 and grows by 5 at a time.
		Vector<Object> items = new Vector<Object>(5, 5);
		temp = firstNode;

		while (temp != null) {
			items.add(temp.data);
			temp = temp.next;
		}

		return items;
	}

	/**
	 * A null next marks the tail node.
	 */
	class ListNode {
		Object data;

		ListNode next;

		ListNode(Object item) {
			data = item;
			next = null;
		}

		ListNode(Object item, ListNode nextNode) {
			data = item;
			next = nextNode;
		}
	}

}
